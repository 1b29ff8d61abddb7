package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.common.framework.R;

/**
 * Wraps the list built by FileBrowserFragment in a SwipeRefreshLayout. onRefresh does nothing
 * unless a subclass overrides it.
 */
public abstract class SwipeRefreshFileBrowserFragment<T> extends FileBrowserFragment<T>
        implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        refreshLayout = new RefreshLayout(inflater.getContext());
        refreshLayout.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);

        refreshLayout.setOnRefreshListener(this);
        return refreshLayout;
    }

    /**
     * Valid only after onCreateView, since refreshLayout is null before that.
     */
    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    @Override
    public void onRefresh() {
    }

    private class RefreshLayout extends SwipeRefreshLayout {
        public RefreshLayout(Context context) {
            super(context);
        }

        /**
         * Only the list can block the pull gesture. While the list is not visible, refresh is
         * always allowed.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
    }
}
