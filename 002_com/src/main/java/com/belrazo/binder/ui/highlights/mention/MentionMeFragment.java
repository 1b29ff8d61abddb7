/*
 * Shows the feeds that mention the current user in a pull-to-refresh list and passes row actions
 * to a MentionMePresenter. The presenter is created and initialized in onCreate. onViewCreated
 * wires the adapter, the list, the refresh control and the new-activities banner, then attaches
 * the presenter through onViewCreate. The presenter drives the fragment through the MentionMeView
 * callbacks: it supplies list data, reports deleted or updated feeds, and asks the fragment to
 * open a flow, binder or to-do. Reply and dismiss clicks first check the adapter's deleted-feed
 * cache and show an alert instead of acting on a deleted feed.
 */
package com.belrazo.binder.ui.highlights.mention;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class MentionMeFragment extends MvpFragment<MentionMePresenter> implements View.OnClickListener,MentionMeView,MentionMeViewHolder.OnActionListener {
    private static final String TAG = MentionMeFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefresh;
    private MentionMeAdapter adapter;
    private EmptyRecyclerView recyclerView;
    /**
     * Set by each reply click and read later by openFlow and openTodoDetail, so the most recent
     * reply decides whether the keyboard opens.
     */
    boolean showKeyboard = true;
    private LinearLayout newActivitiesLayout;

    public static MentionMeFragment newInstance() {
        return new MentionMeFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after creation.
        if(mPresenter != null){
            mPresenter.cleanupBinderInteractor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new MentionMePresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mention_me, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        adapter = new MentionMeAdapter();
        adapter.setOnActionListener(this);


        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.light_blue, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_purple);

        View emptyView = view.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        newActivitiesLayout = (LinearLayout) view.findViewById(R.id.new_activities_layout);
        newActivitiesLayout.setOnClickListener(this);
        // The banner's background must be a GradientDrawable, or this cast throws. Its fill is the
        // default primary color unless the chat bubble branding flag is on, in which case the
        // organization branding color is used.
        GradientDrawable bg = (GradientDrawable)newActivitiesLayout.getBackground();
        int color = !Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                ApplicationDelegate.getColor(R.color.def_primary_color) :
                OrgBranding.getInstance().getBrandingColor();
        bg.setColor(color);

        // Attached after the adapter and views are set up, so any callbacks the presenter makes
        // from here find them in place.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    public void refreshAll(){
        if(recyclerView != null){
            // Scrolls to the top, clears the rows and asks the presenter to reload. The
            // new-activities banner is hidden because the whole list is being reloaded.
            recyclerView.scrollToPosition(0);
        }

        if(adapter != null){
            adapter.clear();
        }
        if(mPresenter != null) {
            mPresenter.reload();
        }
        showNewActivitiesLayout(false);
    }

    @Override
    public void setListData(List<BinderFeed> feeds) {
        if(adapter != null){
            adapter.setData(feeds);
        }
    }

    @Override
    public void hideRefreshIndicator() {
        // Skips the update once the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

    }

    @Override
    public void onReplyClick(View view, BinderFeed feed, boolean showKeyboard) {
        // Stored before the deleted check, so even a click on a deleted feed changes the flag.
        this.showKeyboard = showKeyboard;

        if(adapter != null) {
            // A feed in the deleted cache shows the alert with needRemove false, so closing the
            // alert only refreshes the list and does not remove the mention.
            if(adapter.isItemDeleted(feed)) {
                this.showFeedDeletedAlert(feed, false);
            } else if(mPresenter != null){
                mPresenter.preOpenFlow(feed);
            }
        }
    }

    @Override
    public void onDismissClick(View view, BinderFeed feed) {
        if(adapter != null) {
            if(adapter.isItemDeleted(feed)) {
                this.showFeedDeletedAlert(feed, false);
            } else if(mPresenter != null){
                mPresenter.removeMention(feed);
            }
        }
    }

    @Override
    public void onBinderClick(View view, BinderFeed feed) {
        Log.i(TAG, "onBinderClick feed = {}", feed);
        if(mPresenter != null){
            mPresenter.preOpenBinder(feed);
        }
    }

    /**
     * With needRemove true, each feed is removed from the adapter, and one sort afterwards both
     * reorders and notifies the list; a null or empty list does nothing. With needRemove false,
     * the feeds are only cached as deleted: their rows stay, are skipped on bind, and raise the
     * alert on reply or dismiss.
     */
    @Override
    public void notifyItemsDeleted(List<BinderFeed> feeds, boolean needRemove) {
        Log.i(TAG, "notifyItemsDeleted");
        if(adapter == null) {
            return;
        }

        if(adapter != null) {
            if(needRemove) {
                if(feeds != null && !feeds.isEmpty()) {
                    Iterator iterator = feeds.iterator();

                    while(iterator.hasNext()) {
                        BinderFeed feed = (BinderFeed)iterator.next();
                        adapter.remove(feed);
                    }

                    adapter.sort();
                }
            } else {
                adapter.cacheDeletedFeeds(feeds);
            }
        }
    }

    @Override
    public void notifyItemsCreated(List<BinderFeed> feeds) {
        // Only logs; the adapter's list is not changed here.
        Log.i(TAG, "notifyItemsCreated");
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> feeds) {
        Log.i(TAG, "notifyItemsUpdated");
        // Redraws every row without sorting again, so feeds whose updated time changed keep their
        // current positions.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void openFlow(BinderFlow flow) {
        // The keyboard flag from the last reply click decides whether the flow opens with the
        // keyboard showing.
        Navigator.navigateToFlow(this.getContext(), flow, this.showKeyboard, false, true);
    }

    @Override
    public void openBinder(UserBinder binder, BinderFeed feed) {
        if(binder != null) {
            // Navigation uses the feed's binder id; the binder object is only checked for null.
            Navigator.navigateToSearchResult(this.getActivity(), null, feed.getBinderId(), 0, feed, null);
        }
    }


    @Override
    public void showFeedDeletedAlert(final BinderFeed feed, final boolean needRemove) {
        MXAlertDialog.showAlert(this.getContext(), this.getString(R.string.This_item_has_been_deleted), new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                // With needRemove true, closing the alert first asks the presenter to remove the
                // mention. Either way, the whole list is then reloaded.
                if(needRemove && mPresenter != null) {
                    mPresenter.removeMention(feed);
                }

                refreshAll();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_activities_layout) {
            refreshAll();
        }
    }

    @Override
    public void showNewActivitiesLayout(boolean showNewActivitiesLayout) {
        if(showNewActivitiesLayout) {
            if (newActivitiesLayout != null) {
                newActivitiesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (newActivitiesLayout != null) {
                newActivitiesLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openTodoDetail(BinderTodo todo) {
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todo);
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", this.showKeyboard);
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
        bundle.putBoolean("arg_flow_detail_show_binder_name", true);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        UIDevice.showAdaptiveUI(this.getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TodoDetailsFragment.class.getName(), bundle, TodoDetailsFragment.TAG);
    }


}
