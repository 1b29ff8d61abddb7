/*
 * Serves as a base for search result lists: it inflates a list layout with a loading spinner
 * exposed to subclasses and offers a case-insensitive substring test for filtering.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXListFragment;

public abstract class AbsSearchResultsFragment extends MXListFragment {
    private final static String LOG_TAG = AbsSearchResultsFragment.class.getSimpleName();
    protected ProgressBar mPbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_searchresult_list, container, false);
        mPbLoading = (ProgressBar) mRootView.findViewById(R.id.pb_loading);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
    }

    /**
     * False if either string is null or empty; otherwise both are lowercased with the default
     * locale and checked for containment, e.g. ("Project Plan", "plan") gives true and ("Plan",
     * "plans") gives false.
     */
    protected boolean isMatched(String srcString, String keyword) {
        if (TextUtils.isEmpty(srcString) || TextUtils.isEmpty(keyword)) {
            return false;
        }

        String lowerCaseSrcString = srcString.toLowerCase();
        return lowerCaseSrcString.indexOf(keyword.toLowerCase()) != -1;
    }
}
