/*
 * Hosts the call-log list as a child fragment and, in two-pane layouts, shows a chosen contact's
 * profile in the right pane with its own action bar. The list fragment is looked up by the tag
 * "call_logs" or created with lazy loading and a hidden visibility hint. Afterwards it receives
 * this tab's visibility changes. On each resume, whatever fragment sits in the right pane sets up
 * the right action bar.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.profile.EmbedContactProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.widget.ActionBarView;

public class TabCallLogsFragment extends StackFragment implements CallLogsFragment.OnCallLogsListener {
    private ActionBarView rightActionBar;

    private Handler handler = new Handler();

    private CallLogsFragment callLogsFragment;

    public static TabCallLogsFragment newInstance() {
        return new TabCallLogsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is expected to supply the action_bar, right_action_bar and right_layout ids
        // used below.
        mRootView = inflater.inflate(R.layout.fragment_tab_contacts, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume keeps the right action bar matched to the current right-pane
        // fragment, and resets it when that pane is empty.
        Fragment fragment = FragmentUtil.findFragmentById(getChildFragmentManager(),
                R.id.right_layout);
        bindRightFragment(fragment);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        mActionBar.setVisibility(View.GONE);
        rightActionBar = (ActionBarView) view.findViewById(R.id.right_action_bar);
        // Looking the fragment up by tag first reuses an existing child after recreation instead
        // of pushing a duplicate.
        callLogsFragment = (CallLogsFragment) FragmentUtil.findFragmentByTag(getChildFragmentManager(), "call_logs");
        if (callLogsFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("intent_boolean_lazyLoad", true);
            callLogsFragment = new CallLogsFragment();
            callLogsFragment.setArguments(bundle);
            // Starts hidden; the setUserVisibleHint override below passes this tab's real
            // visibility on later.
            callLogsFragment.setUserVisibleHint(false);
            super.push(callLogsFragment, "call_logs");
        }
        // Only in two-pane mode do profile requests from the list come back here. In single-pane
        // mode, any fragment left in the right pane is removed.
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            callLogsFragment.setOnCallLogsListener(this);
        } else {
            FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.right_layout);
        }
    }

    /**
     * A null fragment blanks the title and hides both buttons. Otherwise the bar gets a click
     * listener and a configuration only if the fragment implements the matching interface.
     */
    private void bindRightFragment(Fragment fragment) {
        if (fragment == null) {
            if (rightActionBar != null) {
                rightActionBar.setTitle("");
                rightActionBar.hideLeftButton();
                rightActionBar.hideRightButton();
            }
        } else {
            if (rightActionBar != null && fragment instanceof View.OnClickListener) {
                rightActionBar.setOnClickListener((View.OnClickListener) fragment);
            }
            if (fragment instanceof SimpleBarConfigurationFactory) {
                SimpleBarConfigurationFactory factory = (SimpleBarConfigurationFactory) fragment;
                SimpleBarConfiguration configuration = factory.getBarConfiguration(true);
                if (configuration != null && rightActionBar != null) {
                    rightActionBar.setActionBarConfiguration(configuration);
                }
            }
        }
    }

    @Override
    public void showContactProfile(Bundle args) {
        //show embed profile fragment
        final EmbedContactProfileFragment ref = (EmbedContactProfileFragment) Fragment
                .instantiate(getContext(), EmbedContactProfileFragment.class.getName(), args);
        // The bar is configured from the new fragment before the replace is issued, so its title
        // and buttons are set right away.
        bindRightFragment(ref);
        super.replace(ref, "profile", R.id.right_layout);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The reference is null until onViewCreated runs, so hints that arrive earlier are not
        // forwarded.
        if(callLogsFragment != null) {
            callLogsFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
