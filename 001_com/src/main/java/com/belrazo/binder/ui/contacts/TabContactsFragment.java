/*
 * Hosts the contacts tab as a stack of child fragments, with the embedded contacts list at the
 * bottom and, on two-pane screens, a right pane that shows the selected contact, team or team
 * member profile. The child lists call back through the listener interfaces implemented here. The
 * navigate methods push new list fragments onto the stack, while the show methods put a profile
 * into the right pane and set up the right action bar from it. The fragment manager restores child
 * fragments after recreation, so onViewCreated finds them by tag or container id and attaches this
 * fragment as their listener again. The deletion callbacks compare the deleted entities with the
 * one shown on the right and clear the pane when one matches.
 */
package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.bot.BotListFragment;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.profile.EmbedContactProfileFragment;
import com.belrazo.binder.ui.teams.TeamsFragment;
import com.belrazo.binder.ui.teams.profile.EmbedTeamMemberProfileFragment;
import com.belrazo.binder.ui.teams.profile.EmbedTeamProfileFragment;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

import org.parceler.Parcels;

public class TabContactsFragment extends StackFragment implements BizDirectoryFragment.OnBizDirectoryListener,
        ContactsFragment.OnContactsListener, LocalContactsFragment.OnMobileContactsListener, TeamsFragment.OnTeamItemListener,
        TeamsFragment.OnTeamsListener, TeamProfileFragment.OnTeamProfileListener {
    /**
     * Bottom fragment of the stack, kept so this tab's visibility hint can be forwarded to it; a
     * new one is only created when the "contacts" tag lookup finds nothing.
     */
    private ContactsFragment contactsFragment;
    /**
     * Separate bar above the right pane; findViewById gives null when the layout lacks this view,
     * and every use in bindRightActionBar checks for that.
     */
    private ActionBarView rightActionBar;
    /**
     * Handler bound to the looper of the thread that constructs the fragment; clearRightPane posts
     * to it to defer the pane removal.
     */
    private Handler handler = new Handler();

    public TabContactsFragment() {
    }

    /**
     * Always attaches an empty arguments bundle.
     */
    public static TabContactsFragment newInstance() {
        TabContactsFragment fragment = new TabContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tab_contacts, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The right bar is bound again on each resume because the right-pane fragment may have
        // been restored or replaced meanwhile; a null fragment resets the bar to an empty title
        // with no buttons.
        Fragment fragment = FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.right_layout);
        // The main bar is hidden while the contacts list itself is on top of the stack and shown
        // once any other fragment covers it; onBackStackChanged applies the same rule.
        mActionBar.setVisibility(isOnTop(EmbedContactsFragment.class) ? View.GONE : View.VISIBLE);
        bindRightActionBar(fragment);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        rightActionBar = (ActionBarView) view.findViewById(R.id.right_action_bar);

        contactsFragment = (ContactsFragment) FragmentUtil.findFragmentByTag(getChildFragmentManager(),
                "contacts");
        if (contactsFragment == null) {
            // Organization membership and name are read from the shared profile interactor once,
            // when the list fragment is first created.
            MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
            contactsFragment = (ContactsFragment) EmbedContactsFragment.newInstance(
                    interactor.isOrgMember(), interactor.getOrgName());
            // Starts with this tab's current hint; later changes arrive through setUserVisibleHint.
            contactsFragment.setUserVisibleHint(getUserVisibleHint());
            super.push(contactsFragment, "contacts");
        }
        // Listener fields set on fragments are not restored with them, so in two-pane mode each
        // restored child that reports selections is attached to this fragment again; the teams and
        // biz fragments are only found if they were pushed earlier.
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            contactsFragment.setOnContactsListener(this);
            TeamsFragment fragment = (TeamsFragment) FragmentUtil.findFragmentByTag(getChildFragmentManager(),
                    "teams");
            if (fragment != null) {
                fragment.setOnTeamsListener(this);
                fragment.setOnTeamItemListener(this);
            }
            BizDirectoryFragment bizFragment = (BizDirectoryFragment) FragmentUtil.findFragmentByTag(
                    getChildFragmentManager(), "biz");
            if (bizFragment != null) {
                bizFragment.setOnBizDirectoryListener(this);
            }

            // The team profile and the biz directory are the only right-pane types that take a
            // listener from this fragment, so only those two are attached again.
            Fragment rightFragment = FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.right_layout);
            if (rightFragment instanceof EmbedTeamProfileFragment) {
                ((EmbedTeamProfileFragment) rightFragment).setOnTeamProfileListener(this);
            } else if (rightFragment instanceof BizDirectoryFragment) {
                ((BizDirectoryFragment) rightFragment).setOnBizDirectoryListener(this);
            }
        } else {
            // In single-pane mode any fragment left in the right container is removed, so a
            // profile shown in two-pane mode does not carry over into the single-pane layout.
            FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.right_layout);
        }
    }

    @Override
    public void navigateToMobile(Bundle arguments) {
        // Each navigate method instantiates its fragment by class name with the caller's bundle as
        // arguments and pushes it under a fixed tag; "biz" and "teams" are the tags onViewCreated
        // looks up again.
        LocalContactsFragment fragment = (LocalContactsFragment) Fragment.instantiate(getContext(),
                LocalContactsFragment.class.getName(), arguments);
        super.push(fragment, "mobile");
    }

    @Override
    public void navigateToBizView(Bundle arguments) {
        BizDirectoryFragment fragment = (BizDirectoryFragment) Fragment.instantiate(getContext(),
                BizDirectoryFragment.class.getName(), arguments);
        // Sets the listener on a fresh fragment; after recreation onViewCreated sets it again.
        fragment.setOnBizDirectoryListener(this);
        super.push(fragment, "biz");
    }

    @Override
    public void showContactProfile(Bundle arguments) {
        EmbedContactProfileFragment fragment = (EmbedContactProfileFragment) Fragment.instantiate(
                getContext(), EmbedContactProfileFragment.class.getName(), arguments);
        // The bar is set up from the new fragment before the replace call; each show method
        // targets the right_layout container with the same "profile" tag.
        bindRightActionBar(fragment);
        super.replace(fragment, "profile", R.id.right_layout);
    }

    @Override
    public void showBizContactProfile(Bundle args) {
        EmbedContactProfileFragment fragment = (EmbedContactProfileFragment) Fragment.instantiate(
                getContext(), EmbedContactProfileFragment.class.getName(), args);
        bindRightActionBar(fragment);
        super.replace(fragment, "profile", R.id.right_layout);
    }

    @Override
    public void showTeamProfile(Bundle arguments) {
        EmbedTeamProfileFragment fragment = (EmbedTeamProfileFragment) Fragment.instantiate(
                getContext(), EmbedTeamProfileFragment.class.getName(), arguments);
        // Only the team profile gets a listener here, so its callbacks reach this fragment.
        fragment.setOnTeamProfileListener(this);
        bindRightActionBar(fragment);
        super.replace(fragment, "profile", R.id.right_layout);
    }

    @Override
    public void showTeamMemberProfile(Bundle arguments) {
        EmbedTeamMemberProfileFragment fragment = (EmbedTeamMemberProfileFragment) Fragment.instantiate(
                getContext(), EmbedTeamMemberProfileFragment.class.getName(), arguments);
        bindRightActionBar(fragment);
        super.replace(fragment, "profile", R.id.right_layout);
    }

    @Override
    public void onContactsDeleted(List<EntityBase> contacts) {
        // A null list is ignored; null entries, or a right pane without a "vo" argument, make the
        // loop skip every element and leave the pane as it is.
        if (contacts == null) {
            return;
        }

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.right_layout);
        if (fragment != null) {
            EntityVO vo = null;
            Bundle arguments = fragment.getArguments();
            if (arguments != null) {
                // The right-pane fragment's arguments carry its entity wrapped with Parceler under
                // "vo"; unwrapping gives back the EntityVO whose ids are compared below.
                vo = Parcels.unwrap(arguments.getParcelable("vo"));
            }

            for (EntityBase entity : contacts) {
                if (entity == null || vo == null) {
                    continue;
                }
                // A deleted entity matches only when both ids agree: object id "b1" with id "c7"
                // clears a pane whose vo holds objectId "b1" and itemId "c7", but not one holding
                // itemId "c8". TextUtils.equals also treats two nulls as equal.
                if (TextUtils.equals(entity.getObjectId(), vo.getObjectId()) && TextUtils.equals(entity.getId(), vo.getItemId())) {
                    // One match is enough, so the loop stops after scheduling the removal.
                    clearRightPane();
                    break;
                }
            }
        }
    }

    @Override
    public void onTeamsDeleted(List<EntityBase> teams) {
        // Same matching as onContactsDeleted, except that it returns early when the right pane is
        // empty.
        if (teams == null) {
            return;
        }

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.right_layout);
        if (fragment == null) {
            return;
        }
        Bundle args = fragment.getArguments();
        EntityVO vo = null;
        if (args != null) {
            vo = Parcels.unwrap(args.getParcelable("vo"));
        }

        for (EntityBase entity : teams) {
            if (entity == null || vo == null) {
                continue;
            }

            if (TextUtils.equals(entity.getObjectId(), vo.getObjectId()) && TextUtils.equals(entity.getId(), vo.getItemId())) {
                clearRightPane();
                break;
            }
        }
    }

    @Override
    public void onBack() {
        pop();
    }

    /**
     * With null, the right bar gets an empty title and both buttons hidden. Otherwise a fragment
     * that is a click listener receives clicks on the bar, and a non-null configuration from a
     * SimpleBarConfigurationFactory fragment is applied; a null configuration leaves the bar as it
     * was.
     */
    private void bindRightActionBar(Fragment fragment) {
        if (fragment == null) {
            if (rightActionBar != null) {
                rightActionBar.setTitle("");
                rightActionBar.hideLeftButton();
                rightActionBar.hideRightButton();
            }
            return;
        }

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

    private void clearRightPane() {
        // Posting runs the removal after the current delete callback returns instead of starting a
        // fragment transaction inside it; the bar is then reset to its empty state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.right_layout);
                bindRightActionBar(null);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (contactsFragment != null) {
            contactsFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        mActionBar.setVisibility(isOnTop(EmbedContactsFragment.class) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void navigateToTeams(Bundle arguments) {
        TeamsFragment fragment = (TeamsFragment) Fragment.instantiate(getContext(), TeamsFragment.class.getName(), arguments);
        fragment.setOnTeamsListener(this);
        if (AndroidUtils.isTwoPaneMode(getContext())) {
            fragment.setOnTeamItemListener(this);
        }
        super.push(fragment, "teams");
    }

    @Override
    public void navigateToBots(Bundle arguments) {
        BotListFragment fragment = (BotListFragment) Fragment.instantiate(getContext(), BotListFragment.class.getName(), arguments);
        super.push(fragment, "bots");
    }

}
