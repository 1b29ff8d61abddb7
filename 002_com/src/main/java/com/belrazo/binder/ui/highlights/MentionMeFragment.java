/*
 * Shows the current user's mention feeds in a pull-to-refresh list and passes row taps to a
 * MentionMePresenter. onCreate builds and initializes the presenter before any view exists.
 * onViewCreated wires the adapter, which reads binder data from the presenter, and then tells the
 * presenter the view is ready, which starts the first load. The presenter calls back into the
 * MentionMeView methods here to fill, patch or navigate away from the list. Rows marked as deleted
 * block reply and dismiss, and instead show an alert whose dismissal refreshes the whole list.
 */
package com.belrazo.binder.ui.highlights;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.List;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class MentionMeFragment extends MvpFragment<MentionMePresenter>
        implements MentionMeView, MentionMeViewHolder.OnActionListener {

    private static final String TAG = MentionMeFragment.class.getSimpleName();
    private EmptyRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MentionMeAdapter adapter;

    public static MentionMeFragment newInstance() {
        return new MentionMeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new MentionMePresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mention_me, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter doubles as the adapter's data provider, so this cast needs mPresenter to
        // be a TrackingListProvider. MentionMePresenterImpl, set in onCreate, is one.
        adapter = new MentionMeAdapter((TrackingListProvider) (mPresenter));
        adapter.setOnActionListener(this);

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            public void onRefresh() {
                refreshAll();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple);

        View emptyView = view.findViewById(R.id.empty);
        // The empty view is shown in place of the list when the adapter has no items.
        recyclerView.setEmptyView(emptyView);

        // This runs last so the adapter and views already exist when the presenter's reload
        // delivers data through setListData.
        if(mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    /**
     * Used by pull-to-refresh and by dismissing the deleted-item alert. Clearing the adapter first
     * means rows the adapter has cached as deleted disappear before the fresh list arrives.
     */
    public void refreshAll() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (adapter != null) {
            adapter.clear();
        }
        if (mPresenter != null) {
            mPresenter.reload();
        }
    }

    @Override
    public void setListData(List<BinderFeed> data) {
        if (adapter != null) {
            adapter.setData(data);
        }
    }

    @Override
    public void hideRefreshIndicator() {
        // Presenter callbacks can arrive after the fragment has detached, when there is no
        // activity to update.
        if (getActivity() == null)
            return;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onReplyClick(View view, BinderFeed feed) {
        if (adapter != null) {
            // A feed already marked deleted by the server cannot be opened, so the user gets the
            // alert and a refresh instead.
            if (adapter.isItemDeleted(feed)) {
                showFeedDeletedAlert();
                return;
            }

            if (mPresenter != null) {
                mPresenter.preOpenFlow(feed);
            }
        }
    }

    @Override
    public void onDismissClick(View view, BinderFeed feed) {
        // Same deleted-item check as reply, so no removal request is sent for a feed the server
        // has already removed.
        if (adapter != null) {
            if (adapter.isItemDeleted(feed)) {
                showFeedDeletedAlert();
                return;
            }

            if (mPresenter != null) {
                mPresenter.removeMention(feed);
            }
        }
    }

    @Override
    public void onBinderClick(View view, BinderFeed feed) {
        Log.i(TAG, "onBinderClick feed = {}", feed);
        if (mPresenter != null) {
            mPresenter.preOpenBinder(feed);
        }
    }

    /**
     * A true removeItem comes from the user's own dismiss and drops the rows. A false value comes
     * from server-pushed deletions and only marks them, so later taps on those rows hit the
     * deleted-item alert.
     */
    @Override
    public void notifyItemsDeleted(List<BinderFeed> bfs, boolean removeItem) {
        Log.i(TAG,"notifyItemsDeleted");
        if (adapter == null) return;

        if (adapter != null) {
            if (removeItem) {
                if (bfs == null || bfs.isEmpty()) {
                    return;
                }

                for(BinderFeed bf : bfs) {
                    adapter.remove(bf);
                }
                // Removals can leave the adapter's order disturbed, so the list is re-sorted once
                // after the loop rather than once per item.
                adapter.sort();
            } else {
                //Just mark the feeds as deleted.
                adapter.cacheDeletedFeeds(bfs);
            }
        }
    }

    @Override
    public void notifyItemsCreated(List<BinderFeed> bfs) {
        Log.i(TAG,"notifyItemsCreated");
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> bfs) {
        Log.i(TAG,"notifyItemsUpdated");
        if (adapter != null) {
            // Updated feeds are the same objects the adapter already holds, so a full redraw shows
            // their new state.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void openFlow(BinderFlow flow) {
        Navigator.navigateToFlow(getContext(), flow, true, false, true);
    }

    @Override
    public void openBinder(UserBinder userBinder, BinderFeed feed) {
        // Navigation uses the feed's binder id rather than the passed UserBinder, which only
        // decides whether to navigate at all.
        if (null != userBinder) {
            Navigator.navigateToSearchResult(getActivity(),
                    null,
                    feed.getBinderId(),
                    0,
                    feed,
                    null);
        }
    }

    /**
     * The listener only handles cancellation, which triggers a full refresh so the stale row is
     * replaced.
     */
    public void showFeedDeletedAlert() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_mentions_deleted), new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                refreshAll();
            }
        });
    }
}
