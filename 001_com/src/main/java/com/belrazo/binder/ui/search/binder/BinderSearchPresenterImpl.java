/*
 * Supplies binder search data to a BinderSearchView. initialize must run first: it stores the
 * binder, creates the mentions, favorites and search interactors, and registers this object as
 * feed callback for the first two. onViewCreate attaches the view, resets both counters and
 * subscribes to mentions and favorites. It then blocks the calling thread for up to three seconds
 * on a two-count latch, which each subscription's completion or error releases. Afterwards, feed
 * create and delete callbacks adjust the counters. search forwards a keyword, turns the result
 * list sizes into tab counts and posts a BinderSearchEvent. Every view call is guarded because
 * onViewDestroy sets the view to null.
 */
package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.AbsFavoritesInteractor;
import com.belrazo.binder.model.interactor.AbsMentionsInteractor;
import com.belrazo.binder.model.interactor.BinderFavoritesInteractorImpl;
import com.belrazo.binder.model.interactor.BinderMentionsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSearchInteractor;
import com.belrazo.binder.model.interactor.BinderSearchInteractorImpl;
import com.belrazo.binder.model.interactor.FavoritesInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.ui.eventbus.BinderSearchEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Class which implement BinderSearchPresenter
 */
public class BinderSearchPresenterImpl
        implements FavoritesInteractor.OnFavoriteFeedCallback, MentionsInteractor.OnMentionFeedCallback, BinderSearchPresenter {
    private static final String TAG = BinderSearchPresenterImpl.class.getSimpleName();
    private BinderSearchInteractor searchInteractor;
    private AbsMentionsInteractor mentionsInteractor;
    private AbsFavoritesInteractor favoritesInteractor;
    /**
     * Shared by onViewCreate and both subscription callbacks, and replaced on every onViewCreate.
     */
    private CountDownLatch loadLatch;
    private BinderObject binder;
    private BinderSearchView view;
    /**
     * Running totals: the first subscription response sets each one, and later create and delete
     * callbacks add or subtract batch sizes.
     */
    private int favoritesCount;
    private int mentionsCount;

    private String keyword;

    @Override
    public void initialize(BinderObject data) {
        this.binder = data;
        mentionsInteractor = new BinderMentionsInteractorImpl();
        mentionsInteractor.init(data, this);
        favoritesInteractor = new BinderFavoritesInteractorImpl();
        favoritesInteractor.init(data, this);
        searchInteractor = new BinderSearchInteractorImpl();
    }

    @Override
    public void cleanup() {
        // Nulling each interactor makes repeated cleanup calls no-ops and makes a later
        // onViewCreate skip that subscription. searchInteractor and the view are left untouched.
        if (mentionsInteractor != null) {
            mentionsInteractor.cleanup();
            mentionsInteractor = null;
        }
        if (favoritesInteractor != null) {
            favoritesInteractor.cleanup();
            favoritesInteractor = null;
        }
    }

    @Override
    public void onViewCreate(BinderSearchView view) {
        this.view = view;
        this.view.showProgress();
        // The count of 2 matches the two subscriptions. If an interactor is null, its subscribe is
        // skipped, the latch stays above zero, and await runs the full 3000 ms.
        this.loadLatch = new CountDownLatch(2);
        // The counters restart from zero so a new view does not inherit totals built up for an
        // earlier one.
        this.mentionsCount = 0;
        this.favoritesCount = 0;

        subscribeMentions();
        subscribeFavorites();

        try {
            // Returns once both callbacks have counted down or after 3000 ms. The timeout result
            // is ignored, so progress is hidden in either case.
            loadLatch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The view may have been cleared by onViewDestroy while this thread waited.
        if (this.view != null) {
            this.view.hideProgress();
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void search(String keyword) {
        this.keyword = keyword;
        if (view != null) {
            view.showProgress();
        }
        // Results that arrive after onViewDestroy are dropped by the view null check, apart from
        // the request itself, which still ran.
        searchInteractor.search(keyword, binder, new BinderSearchInteractor.OnSearchCallback() {
            @Override
            public void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, String keyword) {
                if (view != null) {
                    view.hideProgress();
                    if (feeds != null) {
                        view.showMessagesResultCount(feeds.size());
                    } else {
                        view.showMessagesResultCount(0);
                    }
                    if (pages != null) {
                        view.showPagesResultCount(pages.size());
                    } else {
                        view.showPagesResultCount(0);
                    }
                    // Files are counted under the pages tab, overwriting the count set just above.
                    // For example, 4 pages and 2 files give 6, and null pages with 2 files give 2.
                    if (files != null) {
                        if (pages != null) {
                            view.showPagesResultCount(pages.size() + files.size());
                        } else {
                            view.showPagesResultCount(files.size());
                        }
                    }
                    if (todos != null) {
                        view.showTodoResultCount(todos.size());
                    } else {
                        view.showTodoResultCount(0);
                    }
                }
            }

            @Override
            public void onSearchRequestFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
        // Posted as soon as the request is issued, not when results return.
        BinderSearchEvent event = new BinderSearchEvent(keyword);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            // Subtracts the deleted batch from the running total; a total of 5 with 2 deleted
            // shows 3.
            mentionsCount -= binderFeeds.size();
        }
        if (view != null) {
            view.showMentionsCount(mentionsCount);
        }

    }

    /**
     * An update changes no count, so nothing is sent to the view.
     */
    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            mentionsCount += binderFeeds.size();
        }
        if (view != null) {
            view.showMentionsCount(mentionsCount);
        }

    }


    @Override
    public void onFavoriteFeedsCreated(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            // Adds the created batch; a total of 3 with 2 new favorites shows 5.
            favoritesCount += binderFeeds.size();
        }
        if (view != null) {
            view.showStarredItemsCount(favoritesCount);
        }

    }

    @Override
    public void onFavoriteFeedsUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onFavoriteFeedsDeleted(List<BinderFeed> binderFeeds) {
        if (binderFeeds != null) {
            favoritesCount -= binderFeeds.size();
        }
        if (view != null) {
            view.showStarredItemsCount(favoritesCount);
        }
    }

    private void subscribeMentions() {
        if (mentionsInteractor != null) {
            mentionsInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> response) {
                    if (response != null) {
                        // The first response replaces the counter outright, discarding any deltas
                        // that arrived before it. A null response counts as zero.
                        mentionsCount = response.size();
                    } else {
                        mentionsCount = 0;
                    }
                    // The countDown happens before the view check, so the latch is released even
                    // when no view is attached.
                    loadLatch.countDown();
                    if (view != null) {
                        view.showMentionsCount(mentionsCount);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors also count down, so a failed load does not hold onViewCreate for the
                    // full timeout. The counter stays at the zero set in onViewCreate.
                    Log.i(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    loadLatch.countDown();
                }
            });
        }
    }

    private void subscribeFavorites() {
        if (favoritesInteractor != null) {
            favoritesInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> response) {
                    if (response != null) {
                        // Same replacement rule as the mentions subscription: the list size
                        // becomes the total, and null becomes zero.
                        favoritesCount = response.size();
                    } else {
                        favoritesCount = 0;
                    }
                    loadLatch.countDown();
                    if (view != null) {
                        view.showStarredItemsCount(favoritesCount);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    loadLatch.countDown();
                }
            });
        }
    }
}
