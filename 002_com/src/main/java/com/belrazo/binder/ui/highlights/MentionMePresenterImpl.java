/*
 * Drives the mention list: it loads the current user's mention feeds and pushes them to a
 * MentionMeView, relays server-pushed creates, updates and deletes, and removes mentions the user
 * dismisses. To open a tapped mention, it first loads the feed's binder through a single binder
 * interactor. For a binder tap it then opens the binder. For a reply it scans the binder's feeds
 * for one with the same sequence number and opens that feed's flow. initialize must run before the
 * view attaches, because it creates the mentions and user-binders interactors that later calls
 * use. It also registers the presenter on the event bus, and cleanup unregisters it and releases
 * every interactor.
 */
package com.belrazo.binder.ui.highlights;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserMentionsInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import com.belrazo.binder.ui.trackinglist.TrackingListProvider;

public class MentionMePresenterImpl extends MvpPresenterBase<MentionMeView, Void>
    implements MentionsInteractor.OnMentionFeedCallback,
        MentionMePresenter,
        TrackingListProvider {

    private final static String TAG = MentionMePresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and bound to the current user with this presenter as the push
     * callback, which is how the onMentionFeeds methods get called.
     */
    private MentionsInteractor mentionsInteractor;
    /**
     * Holds the single in-flight binder load started by loadBinderForFeed. It stays alive after a
     * load completes until the next tap, cleanup, or a flow-detail-closed event.
     */
    private BinderInteractor binderInteractor;
    private UserBindersInteractor userBindersInteractor;

    @Override
    public void initialize(Void aVoid) {
        // Registration is what lets Otto deliver ActionEvent to processEvent. It is paired with
        // unregister in cleanup.
        BusProvider.getInstance().register(this);

        mentionsInteractor = new UserMentionsInteractorImpl();
        UserObject userObject = MyProfileInteractorImpl.getInstance().getCurrentUser();
        mentionsInteractor.init(userObject, this);

        userBindersInteractor = new UserBindersInteractorImpl();
    }

    @Override
    public void cleanup() {
        super.cleanup();

        BusProvider.getInstance().unregister(this);

        if (mentionsInteractor != null) {
            mentionsInteractor.cleanup();
            mentionsInteractor = null;
        }

        if (userBindersInteractor != null) {
            userBindersInteractor.cleanup();
            userBindersInteractor = null;
        }

        cleanupBinderInteractor();
    }

    /**
     * Called by the view holder while binding each row. If the fetch fails, or completes later,
     * the holder gets null.
     */
    @Override
    public UserBinder fetchUserBinder(String binderId) {
        // The result is only set if the callback runs synchronously
        final AtomicReference<UserBinder> binder = new AtomicReference<>();
        // An AtomicReference is used as a mutable holder that the anonymous callback can write to,
        // since the local itself must be final.
        userBindersInteractor.fetchUserBinder(binderId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder response) {
                binder.set(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {}
        });
        return binder.get();
    }

    @Override
    public void onViewCreate(MentionMeView mentionMeView) {
        super.onViewCreate(mentionMeView);
        // Loading starts as soon as a view attaches, so the fragment need not ask for the first
        // page itself.
        reload();
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    @Override
    public void reload() {
        if (mView != null) {
            // Progress is shown before subscribing, and both callback paths hide it along with the
            // pull-to-refresh spinner, so neither indicator stays on after an error.
            mView.showProgress();
        }

        if (mentionsInteractor != null) {
            mentionsInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> binderFeeds) {
                    if (mView != null) {
                        mView.setListData(binderFeeds);
                        mView.hideProgress();
                        mView.hideRefreshIndicator();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode={}, message={}", errorCode, errorMessage);
                    if (mView != null ) {
                        mView.hideProgress();
                        mView.hideRefreshIndicator();
                    }
                }
            });
        }
    }

    @Override
    public void removeMention(final BinderFeed feed) {
        // Progress is shown even when the interactor is null; in that case nothing here hides it
        // again.
        showProgress();

        if (mentionsInteractor != null) {
            mentionsInteractor.removeMention(feed.getObjectId(), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                    if (mView != null) {
                        // removeItem is true here so the row is actually taken out, unlike
                        // server-pushed deletions, which only mark rows.
                        mView.notifyItemsDeleted(Arrays.asList(new BinderFeed[] {feed}), true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode={}, message={}", errorCode, errorMessage);
                    hideProgress();
                }
            });
        }
    }

    /**
     * These three methods are the mentions interactor's push callbacks registered in initialize.
     * They are forwarded only while a view is attached.
     */
    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> bfs) {
        if (mView != null) {
            // False means mark, not remove, so the user sees the deleted alert on tapping the row.
            mView.notifyItemsDeleted(bfs, false);
        }
    }

    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> bfs) {
        if (mView != null) {
            mView.notifyItemsUpdated(bfs);
        }
    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> bfs) {
        if (mView != null) {
            mView.notifyItemsCreated(bfs);
        }
    }

    /**
     * Public because processEvent and cleanup both release the binder interactor this way. Calling
     * it twice does nothing extra, since the field is nulled.
     */
    public void cleanupBinderInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void preOpenFlow(final BinderFeed feed) {
        // Errors are left empty because loadBinderForFeed never calls the callback's onError. Its
        // failure paths only hide progress.
        loadBinderForFeed(feed, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String binderId) {
                openFeedFlow(feed, binderId);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {}
        });
    }


    @Override
    public void preOpenBinder(final BinderFeed feed) {
        loadBinderForFeed(feed, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String binderId) {
                // A BinderObject is built from just the id so its UserBinder can be looked up.
                // Navigation happens only if that lookup returns one and a view is attached.
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(binderId);
                UserBinder ub = binderObject.getUserBinder();
                if (ub != null) {
                    if (mView != null) {
                        mView.openBinder(ub, feed);
                    } else {
                        Log.e(TAG, "Open binder from mention me list: userBinder is null");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {}
        });
    }

    /**
     * Only one binder interactor is alive at a time, so a new tap ends the previous load. The
     * callback runs once, on a cached load or on onBinderUpToDate, whichever arrives first.
     */
    private void loadBinderForFeed(final BinderFeed feed, final Interactor.Callback callback) {
        showProgress();

        cleanupBinderInteractor();

        final String binderId = feed.getBinderId();
        // A one-element array gives the anonymous callback a flag it can change. For example, a
        // cached load fires onBinderLoadSuccess(true) and completes, then a later onBinderUpToDate
        // sees true and returns. Without a cache, onBinderLoadSuccess(false) is ignored and
        // onBinderUpToDate completes instead.
        final boolean[] completed = {false};
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean binderCache) {
                if (binderCache && !completed[0]) {
                    completed[0] = true;
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }

                    hideProgress();
                }
            }

            @Override
            public void onBinderLoadFailed(int error, String errorMessage) {
                // Failure paths release the interactor and hide progress but never call the
                // callback, so the tap simply produces no navigation.
                binderInteractor.cleanup();
                hideProgress();
            }

            @Override
            public void onBinderLoadError(int error, String errorMessage) {
                binderInteractor.cleanup();
                hideProgress();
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
            public void onBinderUpToDateFailed(int error, String errorMessage) {
                binderInteractor.cleanup();
                hideProgress();
            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> items) {
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> items) {
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> items) {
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
            public void onBinderMemberTyping(BinderMember bm, long time) {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus userStatus) {
            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // Loading starts only after init, so the callback is in place before any result can
        // arrive.
        binderInteractor.load(binderId, null);
    }

    /**
     * The tapped mention feed is not the binder's own feed object, so the matching feed is found
     * by sequence number and its flow is taken from there.
     */
    private void openFeedFlow(final BinderFeed feed, String binderId) {
        final BinderFeedsInteractor dummyBinderfeedsInteractor = new BinderFeedsInteractorImpl();
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        // A null callback is passed because only the one-shot subscribeAllFeeds result is needed.
        dummyBinderfeedsInteractor.init(binderObject, null);
        dummyBinderfeedsInteractor.subscribeAllFeeds(new Interactor.Callback<Collection<BinderFeed>>() {
            @Override
            public void onCompleted(Collection<BinderFeed> dummyFeedsList) {
                BinderFeed dummyFeed = null;
                for (BinderFeed bf : dummyFeedsList) {
                    if (bf.getSequence() == feed.getSequence()) {
                        dummyFeed = bf;
                        break;
                    }
                }

                // When no feed matches the sequence, or it has no flow, nothing opens, but
                // progress is still hidden and the temporary interactor released.
                if (dummyFeed != null) {
                    BinderFlow flow = dummyFeed.getFlow();
                    if (flow != null) {
                        if (mView != null) {
                            mView.openFlow(flow);
                        }
                    } else {
                        Log.e(TAG, "Flow is null when open flow in mention list");
                    }
                }

                hideProgress();
                // The temporary interactor is released on both success and error, so each tap
                // leaves none behind.
                dummyBinderfeedsInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress();
                dummyBinderfeedsInteractor.cleanup();
            }
        });
    }

    /**
     * Delivered by Otto because of the registration in initialize. Closing flow detail releases
     * the binder interactor that loadBinderForFeed kept alive after opening the flow.
     */
    @Subscribe
    public void processEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_FLOW_DETAIL_CLOSED: {
                cleanupBinderInteractor();
                break;
            }

            default:
                break;
        }
    }
}
