/*
 * Wraps the list view built by FileBrowserFragment in a SwipeRefreshLayout, so a pull-down from
 * the top fires onRefresh, which subclasses override. The wrapper decides whether the pull may
 * start by asking whether the list can still scroll up.
 */
package com.belrazo.binder.browser2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;

public abstract class RefreshListFragment<T> extends FileBrowserFragment<T>
        implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The returned wrapper replaces the super view as the fragment's root, and the super view
        // becomes its only child.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        refreshLayout = new RefreshLayout(container.getContext());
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
     * Valid only after onCreateView has built refreshLayout; called earlier, it throws
     * NullPointerException.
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

        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            // A list that is not visible never blocks the pull, so a refresh can start over any
            // other content shown.
            if (listView.getVisibility() == View.VISIBLE) {
                return canListScrollUp(listView);
            }
            return false;
        }
    }

    private static boolean canListScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Direction -1 asks whether the list can scroll toward its top.
            return ViewCompat.canScrollVertically(listView, -1);
        }
        // Older platforms: inspect the position of the first visible child
        if (listView.getChildCount() > 0) {
            // Before API 14, the list counts as scrolled when its first visible row is past
            // position 0 or the first child's top sits above the top padding. For example,
            // position 0 with a top of -12 and padding 0 gives true; an empty list gives false.
            final boolean firstItemVisible = listView.getFirstVisiblePosition() > 0;
            final boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() < listView.getPaddingTop();
            return firstItemVisible || topOfFirstItemVisible;
        }
        return false;
    }
}
