/*
 * Shows the user's bookmarked feeds in a swipe-to-refresh list, acting both as the view for a
 * BookmarksPresenter and as the action listener for the list's holders. The presenter is created
 * in onCreate and bound in onViewCreated after the adapter exists. From then on it drives the
 * screen through setListData, the notifyItems callbacks and the open methods. Item, reply and
 * dismiss taps first check the adapter's deleted-feed cache and show an alert instead of calling
 * the presenter. A VoiceFeedHelper is created on the first audio tap, stopped on pause and
 * refresh, and released on destroy. Its play-state callback updates the visible row's holder.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class BookmarksFragment extends MvpFragment<BookmarksPresenter> implements VoiceFeedHelper.OnVoiceCommentListener, BookmarksView, BookmarksViewHolder.OnActionListener {
    private final static String TAG = BookmarksFragment.class.getSimpleName();
    private EmptyRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private BookmarksAdapter adapter;
    /**
     * Set by each reply or item tap and read later by openFlow and openTodoDetail, which pass it
     * on to decide whether the keyboard appears there.
     */
    boolean showKeyboard = true;
    private VoiceFeedHelper voiceFeedHelper;
    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.cleanupBinderInteractor();
        }
    }

    @Override
    public void onPause() {
        // Playback stops when the fragment leaves the foreground, but the helper is kept for reuse
        // until onDestroy.
        super.onPause();
        if (voiceFeedHelper != null) {
            voiceFeedHelper.stop();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voiceFeedHelper != null) {
            voiceFeedHelper.stop();
            voiceFeedHelper = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter exists from onCreate so onResume and the click handlers can reach it, but
        // it is bound to this view only in onViewCreated.
        super.onCreate(savedInstanceState);
        mPresenter = new BookmarksPresenterImpl();
        mPresenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bookmarks, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The adapter and its listener are set up before the presenter's onViewCreate, so
        // setListData finds an adapter even if the presenter answers at once.
        adapter = new BookmarksAdapter(getActivity());
        adapter.setOnActionListener(this);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });

        refreshLayout.setColorSchemeResources(
                R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple);

        // Handed to the list as its empty-state view; the adapter reports zero rows, with no
        // footer, when no bookmarks are loaded.
        View emptyView = view.findViewById(R.id.bookMark_empty);
        recyclerView.setEmptyView(emptyView);


        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    /**
     * Scrolls to the top and empties the adapter before asking for a reload, so old rows are gone
     * while new data loads. Any voice playback is stopped because its row was just cleared. Called
     * by pull-to-refresh and after a deleted-item alert closes.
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
        if (voiceFeedHelper != null) {
            voiceFeedHelper.stop();
        }
    }

    @Override
    public void hideRefreshIndicator() {
        // A detached fragment returns early, since the presenter may call back after the activity
        // is gone.
        if (getActivity() == null) {
            return;
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void setListData(List<BinderFeed> items) {

        if (adapter != null) {
            // Each BinderFeed is wrapped in a DecoratedFeed, and the adapter sorts the result by
            // favorite time.
            adapter.setData(DecoratedFeed.wrap(items));
        }

    }

    @Override
    public void notifyItemsDeleted(List<BinderFeed> items, boolean forceDelete) {
        Log.i(TAG, "notifyItemsDeleted");
        if (adapter == null) {
            return;
        }

        if (adapter != null) {
            // With forceDelete the feeds are removed at once, and sort then redraws the list
            // because remove sends no notification. Otherwise they are only cached, so the rows
            // stay visible and later taps on them show the deleted alert.
            if (forceDelete) {
                if (items != null && !items.isEmpty()) {
                    for (BinderFeed feed : items) {
                        adapter.remove(feed);
                    }
                    adapter.sort();
                }
            } else {
                // do it later
                adapter.cacheDeletedFeeds(items);
            }
        }
    }

    @Override
    public void notifyItemsCreated(List<BinderFeed> items) {
        Log.i(TAG, "notifyItemsCreated");
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> items) {
        Log.i(TAG, "notifyItemsUpdated");
        // Redraws every row without re-sorting the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReplyClick(View v, BinderFeed item, boolean show) {
        Log.i(TAG, "onReplyClick feed = {}", item);
        showKeyboard = show;
        if (adapter != null) {
            // A deleted feed gets the alert with needRemove false, so the bookmark is kept.
            // Otherwise the presenter is asked to pre-open the feed.
            if (adapter.isItemDeleted(item)) {
                showFeedDeletedAlert(item, false);
            } else {
                if (mPresenter != null) {
                    mPresenter.preOpenFlow(item);
                }
            }
        }
    }

    @Override
    public void onDismissClick(View v, BinderFeed item) {
        if (adapter != null) {
            // Same deleted check as a reply tap; only a feed not in the deleted cache is passed to
            // the presenter for bookmark removal.
            if (adapter.isItemDeleted(item)) {
                showFeedDeletedAlert(item, false);
            } else {
                if (mPresenter != null) {
                    mPresenter.removeBookmark(item);
                }
            }
        }
    }

    @Override
    public void onBinderClick(View v, BinderFeed item) {
        Log.i(TAG, "onBinderClick feed = {}", item);
        if (mPresenter != null) {
            mPresenter.preOpenBinder(item);
        }
    }

    @Override
    public void onItemClick(View were, BinderFeed item, boolean show) {
        Log.i(TAG, "onItemClick feed = {}", item);
        // An item tap behaves exactly like a reply tap, including the keyboard flag.
        onReplyClick(were, item, show);
    }

    @Override
    public void onAudioCommentClick(View v, DecoratedFeed feed) {
        // The helper is created on first use, with this fragment as the listener for its
        // play-state callbacks.
        if (voiceFeedHelper == null) {
            initVoiceFeedHelper();
        }
        if (voiceFeedHelper != null) {
            voiceFeedHelper.play(feed);
        }
    }

    private void initVoiceFeedHelper() {
        if (voiceFeedHelper == null) {
            voiceFeedHelper = new VoiceFeedHelper(this);
        }
    }


    @Override
    public void openBinder(UserBinder binder, BinderFeed feed) {
        Log.i(TAG, "openBinder feed = {}", feed);

        // Only the binder is checked for null; navigation uses the feed's binder id and the feed
        // itself, so feed must be non-null here.
        if (binder != null) {
            Navigator.navigateToSearchResult(getActivity(), null, feed.getBinderId(), 0, feed, null);
        }
    }

    @Override
    public void openFlow(BinderFlow flow) {
        Log.i(TAG, "openFlow flow = {}", flow);

        Navigator.navigateToFlow(getContext(), flow, showKeyboard, false, true);
    }

    @Override
    public void openTodoDetail(BinderTodo todo) {
        Log.i(TAG, "openTodoDetail todo = {}", todo);

        BinderTodoVO item = new BinderTodoVO();
        item.copyFrom(todo);

        Bundle args = new Bundle();
        args.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        args.putParcelable("BinderTodoVO", Parcels.wrap(item));
        args.putBoolean("arg_flow_detail_show_binder_name", true);
        args.putBoolean("extra_need_clear_focus_for_edittext", true);

        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), TodoDetailsFragment.class.getName(), args, TodoDetailsFragment.TAG);
    }

    @Override
    public void showFeedDeletedAlert(final BinderFeed feed, final boolean needRemove) {
        // Cancelling the alert removes the bookmark only when needRemove is true, then reloads the
        // whole list from the presenter.
        MXAlertDialog.showAlert(getContext(), getString(R.string.This_item_has_been_deleted), new MXAlertDialog.OnAlertDialogListener() {
            @Override
            public void onCancelled() {
                if (needRemove && mPresenter != null) {
                    mPresenter.removeBookmark(feed);
                }
                refreshAll();
            }
        });
    }


    @Override
    public void onPlayStateChanged(DecoratedFeed feed) {
        // Finds the feed's row by reference and updates its voice holder only when that row is on
        // screen. Children are indexed from the first visible position, e.g. first visible 3 and
        // the feed at 5 gives child 2.
        if (recyclerView != null) {
            RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
            if (mgr instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mgr;
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                int pos = adapter.getItemPosition(feed);
                if (pos >= first && pos <= last) {
                    BookmarksViewHolder bvh = (BookmarksViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(pos - first));
                    if (bvh != null) {
                        bvh.mVoiceCommentHolder.updateAudioState(feed);
                    }
                }
            }
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed feed) {
        // Completion only logs; no row is updated here.
        Log.i(TAG, "onPlayCompleted: feed={}");
    }

}
