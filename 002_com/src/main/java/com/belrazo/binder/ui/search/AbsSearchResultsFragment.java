/*
 * Base for search result lists: inflates a list layout that includes a loading ProgressBar,
 * exposes it to subclasses and offers a case-insensitive substring test for filtering results.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.common.framework.R;

public abstract class AbsSearchResultsFragment extends MXListFragment {
    protected ProgressBar mPbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is the inherited root, set here because onCreateView is replaced rather than
        // extended.
        mRootView = inflater.inflate(R.layout.fragment_searchresult_list, container, false);
        mPbLoading = (ProgressBar) mRootView.findViewById(R.id.pb_loading);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Case-insensitive containment check: isMatched("Project Plan", "plan") gives true, and either
     * string empty or null gives false, so an empty filter matches nothing.
     */
    protected boolean isMatched(String str, String substr) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(substr)) {
            return false;
        }

        // toLowerCase uses the default locale, so the result can depend on the device language for
        // some letters.
        return str.toLowerCase().indexOf(substr.toLowerCase()) != -1;
    }

}
