/*
 * Shows the current user's mention feeds. When a view is attached it subscribes through a mentions
 * interactor, drops feeds already found missing, hands the rest to the view and saves the newest
 * update time as a profile tag. The interactor's create, update and delete callbacks are passed on
 * to the view, and a new feed is checked against the saved access time to decide whether the
 * new-activities layout shows. Opening a feed first loads its binder through one shared binder
 * interactor. A new load replaces it, and failures, the flow-detail-closed event and cleanup
 * release it. A feed whose binder or flow can't be resolved triggers an alert and is hidden from
 * later reloads.
 */
package com.belrazo.binder.ui.highlights.mention;

import com.belrazo.binder.model.Constants;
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
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMentionsInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MentionMePresenterImpl extends MvpPresenterBase<MentionMeView, Void> implements MentionsInteractor.OnMentionFeedCallback, MentionMePresenter {
    private static final String logTag = MentionMePresenterImpl.class.getSimpleName();

    private MentionsInteractor mentionsInteractor;
    /**
     * Holds at most one binder load at a time. loadFeedBinder releases any earlier one before
     * creating another, and the field is set to null after each release.
     */
    private BinderInteractor binderInteractor;
    /**
     * Newest updated time from the last loaded list. It is kept in memory so
     * updateNewActivitiesLayout can use it alongside the stored tag; 0 until a list has loaded
     * with a view attached.
     */
    private long lastAccessTime = 0;
    /**
     * Feeds whose binder or flow could not be found; reload skips them using contains, so matching
     * depends on BinderFeed equality. Cleanup sets it to null, which is why every use checks for
     * null.
     */
    private List<BinderFeed> hiddenFeeds = new ArrayList<>();

    public MentionMePresenterImpl() {
    }

    @Override
    public void initialize(Void model) {
        // Registration lets processEvent receive flow-detail-closed events; cleanup unregisters.
        BusProvider.getInstance().register(this);
        mentionsInteractor = new UserMentionsInteractorImpl();
        UserObject u = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // The presenter is passed as the OnMentionFeedCallback, so pushed create, update and
        // delete notifications arrive at the onMentionFeeds methods below.
        mentionsInteractor.init(u, this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        BusProvider.getInstance().unregister(this);

        // Each interactor is nulled after cleanup, so later reload or removeMention calls see null
        // and skip the request.
        if (mentionsInteractor != null) {
            mentionsInteractor.cleanup();
            mentionsInteractor = null;
        }

        if (hiddenFeeds != null) {
            hiddenFeeds.clear();
            hiddenFeeds = null;
        }

        cleanupBinderInteractor();
    }

    @Override
    public void onViewCreate(MentionMeView view) {
        super.onViewCreate(view);
        // Loading starts as soon as a view attaches, so the first list appears without a separate
        // request.
        reload();
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
    }

    @Override
    public void reload() {
        if (mView != null) {
            mView.showProgress();
        }

        if (mentionsInteractor != null) {
            // The interactor reports results through onCompleted, which delegates to onSuccess. If
            // initialize has not run, the interactor is null and only the progress indicator
            // appears.
            mentionsInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> feeds) {
                    onSuccess(feeds);
                }

                public void onSuccess(List<BinderFeed> response) {

                    List<BinderFeed> newFeedList = new ArrayList<>(); // Filter out non-existing feeds
                    for (BinderFeed feed : response) {
                        // A feed hidden after failing to open stays out of every later reload
                        // until cleanup drops the list.
                        if (hiddenFeeds != null && hiddenFeeds.contains(feed)) {
                            continue;
                        }
                        newFeedList.add(feed);
                    }
                    // The list, the indicators and the access-time write all depend on an attached
                    // view, so with no view nothing is recorded.
                    if (mView != null) {
                        mView.setListData(newFeedList);
                        mView.hideProgress();
                        mView.hideRefreshIndicator();
                        updateHighlightsAccessTime(newFeedList);
                    }
                    // The highlights-badge event is posted with a false flag after each successful
                    // load, whether or not a view is attached.
                    ActionEvent event = new ActionEvent(false, ActionEvent.ACTION_SHOW_HIGHLIGHTS_BADGE);
                    BusProvider.getInstance().post(event);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "errorCode={}, message={}", errorCode, message);

                    // On error the current list stays as it is; only the progress and refresh
                    // indicators are cleared.
                    if (mView != null) {
                        mView.hideProgress();
                        mView.hideRefreshIndicator();
                    }
                }
            });
        }
    }

    @Override
    public void removeMention(final BinderFeed feed) {
        showProgress();
        if (mentionsInteractor != null) {
            // The removal is keyed by the feed's object id, and the row is removed from the view
            // only on success, with the true flag. Pushed deletions in onMentionFeedsDeleted pass
            // false instead.
            mentionsInteractor.removeMention(feed.getObjectId(), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void ret) {
                    hideProgress();
                    if (mView != null) {
                        mView.notifyItemsDeleted(Arrays.asList(feed), true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "errorCode={}, message={}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    /**---------------------------------------------------------------------------------------------
     * OnMentionFeedCallback
     * ---------------------------------------------------------------------------------------------
     */

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> feeds) {
        if (mView != null) {
            mView.notifyItemsDeleted(feeds, false);
        }
    }

    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> feeds) {
        if (mView != null) {
            mView.notifyItemsUpdated(feeds);
        }
    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> feeds) {
        if (mView != null) {
            mView.notifyItemsCreated(feeds);
        }
        // Only the first created feed is checked. For example, if it was updated at 1500 and the
        // saved threshold is 1200, the new-activities layout is shown.
        if (feeds != null && !feeds.isEmpty()) {
            BinderFeed feed = feeds.get(0);
            updateNewActivitiesLayout(feed);

        }
    }

    @Override
    public void cleanupBinderInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }


    @Override
    public void preOpenFlow(final BinderFeed feed) {
        // After the binder is up to date, the mention's feed is looked up in it and its flow
        // opened. The binder interactor stays alive on success until the flow detail closes, and
        // is released only on error.
        loadFeedBinder(feed, new Interactor.Callback<String>() {
            public void onSuccess(String binderId) {
                openFeedFlow(feed, binderId);
            }

            @Override
            public void onCompleted(String binderId) {
                onSuccess(binderId);
            }

            @Override
            public void onError(int code, String error) {
                cleanupBinderInteractor();
            }
        });

    }

    @Override
    public void preOpenBinder(final BinderFeed feed) {
        loadFeedBinder(feed, new Interactor.Callback<String>() {
            public void onSuccess(String binderId) {

                // The binder is addressed by id alone; when getUserBinder yields null, nothing is
                // opened.
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(binderId);
                final UserBinder userBinder = binderObject.getUserBinder();
                if (userBinder != null) {
                    if (mView != null) {
                        mView.openBinder(userBinder, feed);
                    } else {
                        Log.e(logTag, "Open binder from mention me list: userBinder is null");
                    }
                }

                // Unlike preOpenFlow, this path releases the binder interactor right after the
                // open attempt.
                cleanupBinderInteractor();
            }

            @Override
            public void onCompleted(String binderId) {
                onSuccess(binderId);
            }

            @Override
            public void onError(int code, String error) {
                cleanupBinderInteractor();
            }
        });

    }

    private void loadFeedBinder(final BinderFeed feed, final Interactor.Callback callback) {

        // Progress is hidden by whichever callback ends the load: up-to-date, failure or error.
        showProgress();
        cleanupBinderInteractor();
        final String binderId = feed.getBinderId();
        // The one-element array gives the anonymous callbacks a shared flag. Both
        // onBinderLoadSuccess with uptodate and onBinderUpToDate can fire, and the flag lets
        // callback.onCompleted run at most once per load.
        final boolean[] completed = {false};
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean uptodate) {
                // A load success that is not yet up to date is ignored, and the load waits for
                // onBinderUpToDate.
                if (uptodate && !completed[0]) {
                    completed[0] = true;
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }
                    hideProgress();
                }
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String message) {
                // Load failure, load error and up-to-date failure all treat the feed as missing:
                // the alert shows, the feed joins hiddenFeeds and the interactor is released.
                binderInteractor.cleanup();

                hideProgress();

                handleMissingFeed(feed);
            }

            @Override
            public void onBinderLoadError(int errorCode, String message) {
                binderInteractor.cleanup();

                hideProgress();
                handleMissingFeed(feed);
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
            public void onBinderUpToDateFailed(int errorCode, String message) {
                binderInteractor.cleanup();
                hideProgress();
                handleMissingFeed(feed);
            }

            // Member, thumbnail, typing, routing and RSVP notifications play no part in opening a
            // feed and are left empty.
            @Override
            public void onBinderMembersCreated(List<BinderMember> binderMembers) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> binderMembers) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> binderMembers) {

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
            public void onBinderMemberTyping(BinderMember member, long timestamp) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });

        // Success on this callback does nothing, because completion comes through the
        // OnBinderCallback above. Only an error here hides progress and marks the feed missing.
        binderInteractor.load(binderId, new Interactor.Callback<Constants.BinderState>() {
            public void onSuccess(Constants.BinderState binderState) {
            }

            @Override
            public void onCompleted(Constants.BinderState binderState) {
                onSuccess(binderState);
            }

            @Override
            public void onError(int code, String error) {
                hideProgress();
                handleMissingFeed(feed);
            }
        });

    }

    private void openFeedFlow(final BinderFeed feed, String binderId) {
        // A separate feeds interactor is created for each open and cleaned up on both the success
        // and error paths.
        BinderFeedsInteractor binderFeedsInteractor = new BinderFeedsInteractorImpl();
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        binderFeedsInteractor.init(binderObject, null);
        binderFeedsInteractor.subscribeAllFeeds(new Interactor.Callback<Collection<BinderFeed>>() {
            public void onSuccess(Collection<BinderFeed> collection) {

                BinderFeed findFeed = null;
                // Matching uses the sequence number, not the object id. A mention with sequence 42
                // opens the first binder feed whose sequence is also 42.
                Iterator<BinderFeed> iter = collection.iterator();
                while (iter.hasNext()) {
                    BinderFeed f = iter.next();
                    if (f.getSequence() == feed.getSequence()) {
                        findFeed = f;
                        break;
                    }
                }

                if (findFeed != null) {
                    BinderFlow flow = findFeed.getFlow();
                    if (flow != null) {
                        // Open the flow
                        if (mView != null) {
                            mView.openFlow(flow);
                        }
                    } else {
                        Log.e(logTag, "Flow is null when open flow in mention list");
                        if (findFeed.isTodoFeed()) {
                            if (mView != null) {
                                mView.openTodoDetail(findFeed.getTodo());
                            }
                        } else {
                            Log.e(logTag, "Flow is null when open flow in bookmark list");
                            handleMissingFeed(feed);
                        }
                    }
                } else {
                    handleMissingFeed(feed);
                }

                // Progress is hidden only after the lookup, so it stays visible through both the
                // binder load and the feed search.
                hideProgress();
                binderFeedsInteractor.cleanup();
            }

            @Override
            public void onCompleted(Collection<BinderFeed> collection) {
                onSuccess(collection);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideProgress();
                binderFeedsInteractor.cleanup();
                cleanupBinderInteractor();
            }
        });
    }

    /**
     * Shows the deleted-feed alert, records the feed so the next reload omits it, and releases the
     * binder interactor.
     */
    private void handleMissingFeed(BinderFeed feed) {
        if (mView != null) {
            mView.showFeedDeletedAlert(feed, true);
        }
        if (hiddenFeeds != null) {
            hiddenFeeds.add(feed);
        }

        cleanupBinderInteractor();
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * Event Bus: @Subscribe
     * ---------------------------------------------------------------------------------------------
     */
    @Subscribe
    public void processEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_FLOW_DETAIL_CLOSED:
                // Closing the flow detail releases the binder interactor that a successful
                // preOpenFlow left alive.
                cleanupBinderInteractor();
                break;
            default:
                break;
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * help method.
     * ---------------------------------------------------------------------------------------------
     */

    private void updateNewActivitiesLayout(BinderFeed binderFeed) {
        boolean showLay;
        MxTag highLightsTag = findHighlightsTag();
        // With no stored tag, any new feed shows the layout.
        if (highLightsTag == null) {
            showLay = true;
        } else {

            Log.i(logTag, "checkHighLightsTag time = {}, userFlow.getUpdatedTime() = {} ", highLightsTag.getValue(), binderFeed.getUpdatedTime());
            // The threshold is the later of the in-memory time and the tag value. For example,
            // lastAccessTime 2000 and tag "1800" give 2000, so a feed updated at 1900 hides the
            // layout and one at 2100 shows it. Long.valueOf throws NumberFormatException for a
            // non-numeric tag value.
            long timestamp = (lastAccessTime > Long.valueOf(highLightsTag.getValue()) ? lastAccessTime : Long.valueOf(highLightsTag.getValue()));

            if (timestamp < binderFeed.getUpdatedTime()) {
                showLay = true;
            } else {
                showLay = false;
            }
        }
        if (mView != null) {
            mView.showNewActivitiesLayout(showLay);
        }
    }

    private MxTag findHighlightsTag() {
        MxTag highLightsTag = null;
        // Linear search of the profile tags; returns the first tag with the highlights key, or
        // null.
        List<MxTag> tags = MyProfileInteractorImpl.getInstance().getTags();
        for (MxTag tag : tags) {
            if ("highlights_access_timestamp".equals(tag.getKey())) {
                highLightsTag = tag;
                break;
            }
        }
        return highLightsTag;
    }

    private void updateHighlightsAccessTime(List<BinderFeed> flows) {
        // An empty or null list leaves both lastAccessTime and the tag unchanged.
        if (flows == null || flows.isEmpty()) {
            return;
        }
        //first of flows is lastAccessTime.
        Collections.sort(flows, timestampComparator);
        long timestamp = flows.get(0).getUpdatedTime();
        lastAccessTime = timestamp;
        Log.i(logTag, "updateHighlightsAccessTime time = {}", timestamp);
        MxTag highLightsTag = findHighlightsTag();
        // The tag is created the first time and updated afterwards. The time is stored as a
        // decimal string, which is what updateNewActivitiesLayout parses back with Long.valueOf.
        if (highLightsTag == null) {
            MyProfileInteractorImpl.getInstance().createUserTag("highlights_access_timestamp", String.valueOf(timestamp), null);
        } else {
            MyProfileInteractorImpl.getInstance().updateUserTag(highLightsTag, String.valueOf(timestamp), null);
        }

    }

    /**
     * Orders feeds by descending updated time: a later time sorts first, and equal times compare
     * as 0.
     */
    private Comparator<BinderFeed> timestampComparator = new Comparator<BinderFeed>() {
        public int compareFeeds(BinderFeed feed1, BinderFeed feed2) {

            long timestamp1 = feed1.getUpdatedTime();
            long timestamp2 = feed2.getUpdatedTime();

            if (timestamp1 < timestamp2) {
                return 1;
            } else if (timestamp1 > timestamp2) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(BinderFeed o, BinderFeed o1) {
            return compareFeeds(o, o1);
        }
    };

}
