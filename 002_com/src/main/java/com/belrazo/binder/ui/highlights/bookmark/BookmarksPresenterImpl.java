package com.belrazo.binder.ui.highlights.bookmark;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FavoritesInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserFavoritesInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BookmarksPresenterImpl extends MvpPresenterBase<BookmarksView, Void>
        implements FavoritesInteractor.OnFavoriteFeedCallback, BookmarksPresenter {
    private static final String TAG = BookmarksPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize with this presenter as the OnFavoriteFeedCallback, so later favorite
     * changes arrive through the onFavoriteFeeds methods below.
     */
    private FavoritesInteractor favoritesInteractor;
    /**
     * Feeds whose binder or flow failed to open during this presenter's life; reload filters them
     * out. cleanup sets the list to null, which is why each use checks for null.
     */
    private List<BinderFeed> deletedFeeds = new ArrayList<>();
    /**
     * Holds at most one binder load at a time; loadBinder releases the previous instance before
     * assigning a new one.
     */
    private BinderInteractor binderInteractor;

    @Override
    public void initialize(Void agrs) {
        MyProfileInteractor profileInteractor = MyProfileInteractorImpl.getInstance();

        favoritesInteractor = new UserFavoritesInteractorImpl();
        // The favorites are those of the user MyProfileInteractorImpl reports as current at
        // initialize time.
        favoritesInteractor.init(profileInteractor.getCurrentUser(), this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (favoritesInteractor != null) {
            favoritesInteractor.cleanup();
            favoritesInteractor = null;
        }
        if (deletedFeeds != null) {
            deletedFeeds.clear();
            deletedFeeds = null;
        }
        cleanupBinderInteractor();
    }

    @Override
    public void cleanupBinderInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onViewCreate(BookmarksView bookmarksView) {
        super.onViewCreate(bookmarksView);
        // The list loads as soon as a view attaches, so reattaching a view triggers a fresh
        // subscription.
        reload();
    }

    @Override
    public void reload() {
        if (mView != null) {
            mView.showProgress();
        }
        if (favoritesInteractor != null) {
            // Each result replaces the whole list in the view. Progress is hidden on both success
            // and error, but only success hides the refresh indicator.
            favoritesInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {

                @Override
                public void onCompleted(List<BinderFeed> feeds) {
                    List<BinderFeed> newFeedList = new ArrayList<>();
                    for (BinderFeed feed : feeds) {
                        // A feed is dropped if handleFeedDeleted recorded it or if its inner
                        // binder is flagged deleted. For example, five feeds with one recorded
                        // give a four-item list.
                        if (deletedFeeds != null && deletedFeeds.contains(feed)) {
                            Log.i(TAG, "feed {} is delete.", feed);
                            continue;
                        }
                        if (feed.getInnerBinder().isDeleted()) {
                            Log.i(TAG, "feed's binder {} is delete.", feed);
                            continue;
                        }
                        newFeedList.add(feed);
                    }
                    if (mView != null) {
                        mView.setListData(newFeedList);
                        mView.hideRefreshIndicator();
                        mView.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (mView != null) {
                        mView.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    @Override
    public void onFavoriteFeedsCreated(List<BinderFeed> feeds) {
        if (mView != null) {
            mView.notifyItemsCreated(feeds);
        }
    }

    @Override
    public void onFavoriteFeedsUpdated(List<BinderFeed> feeds) {
        if (mView != null) {
            mView.notifyItemsUpdated(feeds);
        }
    }

    @Override
    public void onFavoriteFeedsDeleted(List<BinderFeed> feeds) {
        if (mView != null) {
            // Server-side deletions pass false for the flag, while removeBookmark passes true for
            // a removal the user started.
            mView.notifyItemsDeleted(feeds, false);
        }
    }

    @Override
    public void preOpenBinder(final BinderFeed feed) {
        Log.i(TAG, "preOpenBinder feed = {}", feed);
        // Once the binder is up to date, its id is wrapped in a new BinderObject to obtain the
        // UserBinder that the view opens.
        loadBinder(feed, new Interactor.Callback<String>() {

            @Override
            public void onCompleted(String binderId) {
                BinderObject binderObj = new BinderObject();
                binderObj.setObjectId(binderId);
                UserBinder userBinder = binderObj.getUserBinder();
                if (userBinder != null) {
                    if (mView != null) {
                        mView.openBinder(userBinder, feed);
                    } else {
                        Log.e(TAG, "Open binder from bookmark list: userBinder is null");
                    }
                }
                // The binder interactor is released after completion whether or not the binder
                // could be opened.
                cleanupBinderInteractor();
            }

            @Override
            public void onError(int errorCode, String message) {
                cleanupBinderInteractor();
            }

        });
    }

    @Override
    public void removeBookmark(BinderFeed feed) {
        if (favoritesInteractor != null) {
            // The unfavorite result only matters on error, where it is logged; success needs no
            // extra work.
            favoritesInteractor.unfavoriteFeed(feed, new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode={}, message={}", errorCode, message);
                }

            });
        }
        // The row is removed from the view at once, without waiting for the unfavorite callback,
        // and even when favoritesInteractor is null.
        if (mView != null) {
            mView.notifyItemsDeleted(Arrays.asList(new BinderFeed[] { feed }), true);
        }
    }

    @Override
    public void preOpenFlow(final BinderFeed feed) {
        Log.i(TAG, "preOpenFlow feed = {}", feed);

        loadBinder(feed, new Interactor.Callback<String>() {

            @Override
            public void onCompleted(String binderId) {
                // The binder interactor stays alive while the feeds load. It is released on the
                // feed-load error path or through handleFeedDeleted.
                loadFeeds(feed, binderId);
            }

            @Override
            public void onError(int errorCode, String message) {
                cleanupBinderInteractor();
            }

        });

    }

    private void loadBinder(final BinderFeed feed, final Interactor.Callback<String> callback) {
        Log.i(TAG, "loadBinder feed = {}", feed);
        // Progress shown here is hidden by whichever callback ends the load.
        showProgress();
        // Releasing the previous load first means only one interactor's callbacks reach this
        // presenter.
        cleanupBinderInteractor();
        final String binderId = feed.getBinderId();
        // A one-element array lets the anonymous callbacks change a flag captured from a final
        // local. It makes the caller's callback run once, even if both onBinderLoadSuccess(true)
        // and onBinderUpToDate arrive.
        final boolean[] completed = {false};
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {

            @Override
            public void onBinderLoadSuccess(boolean upToDate) {
                // A load success that is not up to date is ignored, and the code waits for
                // onBinderUpToDate.
                if (upToDate && !completed[0]) {
                    completed[0] = true;
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }
                    hideProgress();
                }
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
                // Failures never call the caller's callback. They mark the feed deleted instead,
                // and handleFeedDeleted also clears the binderInteractor field.
                binderInteractor.cleanup();
                hideProgress();
                handleFeedDeleted(feed);
            }

            @Override
            public void onBinderLoadError(int code, String message) {
                binderInteractor.cleanup();
                hideProgress();
                handleFeedDeleted(feed);
            }

            @Override
            public void onBinderUpToDate() {
                if (completed[0]) {
                    return;
                }
                completed[0] = true;
                if (callback != null) {
                    callback.onCompleted(binderId);
                }
                hideProgress();
            }

            @Override
            public void onBinderUpToDateFailed(int code, String message) {
                binderInteractor.cleanup();
                hideProgress();
                handleFeedDeleted(feed);
            }

            // Member, thumbnail, update, delete, typing, routing and RSVP events are ignored
            // because this interactor only serves a one-shot open.
            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {
            }

            @Override
            public void onBinderThumbnailUpdated() {
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onBinderDeleted() {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {
            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long timestamp) {
            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });

        // The load's own completion does nothing, because success is reported through
        // OnBinderCallback above. Only its error path acts, by marking the feed deleted.
        binderInteractor.load(binderId, new Interactor.Callback<Constants.BinderState>() {

            @Override
            public void onCompleted(Constants.BinderState state) {
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                handleFeedDeleted(feed);
            }

        });

    }

    private void loadFeeds(final BinderFeed feed, String binderId) {
        Log.i(TAG, "loadFeeds feed = {} binderId = {}", feed, binderId);
        // A new local feeds interactor is made for each call and released in both callback paths.
        final BinderFeedsInteractor interactor = new BinderFeedsInteractorImpl();
        BinderObject binderObj = new BinderObject();
        binderObj.setObjectId(binderId);
        interactor.init(binderObj, null);
        interactor.subscribeAllFeeds(new Interactor.Callback<Collection<BinderFeed>>() {

            @Override
            public void onCompleted(Collection<BinderFeed> feeds) {
                BinderFeed findFeed = null;
                for (BinderFeed binderFeed : feeds) {
                    // The bookmarked feed is matched by sequence number, and the first match wins.
                    if (binderFeed.getSequence() == feed.getSequence()) {
                        findFeed = binderFeed;
                        break;
                    }
                }
                if (findFeed != null) {
                    BinderFlow flow = findFeed.getFlow();
                    if (flow != null) {
                        if (mView != null) {
                            mView.openFlow(flow);
                        }
                    } else if (findFeed.isTodoFeed()) {
                        if (mView != null) {
                            mView.openTodoDetail(findFeed.getTodo());
                        }
                    } else {
                        Log.e(TAG, "Flow is null when open flow in bookmark list");
                        handleFeedDeleted(feed);
                    }
                } else {
                    handleFeedDeleted(feed);
                }
                // Progress is hidden and the feeds interactor released in every completed case,
                // whether something opened or not.
                hideProgress();
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                interactor.cleanup();
                // On error the whole open ends: both interactors are released, but the feed is not
                // marked deleted.
                cleanupBinderInteractor();
            }

        });

    }

    /**
     * Alerts the view and records the feed. The list itself is not changed here; the next reload
     * drops the feed.
     */
    private void handleFeedDeleted(BinderFeed feed) {
        if (mView != null) {
            mView.showFeedDeletedAlert(feed, true);
        }
        if (deletedFeeds != null) {
            deletedFeeds.add(feed);
        }
        cleanupBinderInteractor();
    }

}
