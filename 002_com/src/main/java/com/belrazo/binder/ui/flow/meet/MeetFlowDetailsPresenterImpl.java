/*
 * Drives the detail screen for one scheduled meet. It loads the meet's binder through a binder
 * interactor, pushes recording state, owner and participants to the view, and lets the user start,
 * join, delete or copy and share the meet's recording. setMeetData stores the meet and calls
 * loadBinder, and each load, up-to-date or update callback refreshes the view and then fetches
 * members through retrieveMembers. initialize must run before setMeetData, because loadBinder uses
 * the binderInteractor created there. cleanup nulls both interactors, after which the null-guarded
 * methods such as shareRecordUrl and deleteMeet do nothing.
 */
package com.belrazo.binder.ui.flow.meet;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.bbcode.BBCodeMaps;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

/**
 * The generic type parameter makes mBaseObject a UserBinder. Implementing OnUserMeetCallback lets
 * this presenter receive the meet created, deleted and updated events registered in initialize.
 */
public class MeetFlowDetailsPresenterImpl extends AbsFlowDetailsPresenter<MeetFlowDetailsView, UserBinder>
        implements UserMeetsInteractor.OnUserMeetCallback
{

    static final String TAG = MeetFlowDetailsPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and nulled in cleanup; it delivers meet update callbacks and performs
     * deleteMeet.
     */
    private UserMeetsInteractor meetsInteractor;
    /**
     * Created in initialize and nulled in cleanup; it loads the meet's binder, members and
     * recording resource.
     */
    private BinderInteractor binderInteractor;


    private UserMeetsInteractor createMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    /**
     * super.initialize runs first so base state is ready before the interactors are created, and
     * this presenter is registered as the meet callback.
     */
    @Override
    public void initialize(BinderFlow data) {
        super.initialize(data);
        meetsInteractor = createMeetsInteractor();
        meetsInteractor.setOnUserMeetCallback(this);
        binderInteractor = new BinderInteractorImpl();
    }

    /**
     * Replaces the current meet and reloads it; passing null only logs a warning in loadBinder.
     */
    public void setMeetData(UserBinder userMeet) {
        mBaseObject = userMeet;
        loadBinder();
    }

    /**
     * init registers a fresh callback before load is issued, so load results reach it. Only
     * success, up-to-date, updated and deleted are acted on; failures and errors are ignored, and
     * the view keeps whatever it showed before.
     */
    private void loadBinder() {
        if (mBaseObject != null) {
            binderInteractor.init(new BinderInteractor.OnBinderCallback() {
                @Override
                public void onBinderLoadSuccess(boolean hasMoreFeeds) {
                    if (mView != null) {
                        mView.updateAutoRecordingState(binderInteractor.isMeetAutoRecordingEnabled());
                        mView.updateMeetOwner(binderInteractor.getBinder().getOwner());
                    }
                    retrieveMembers();
                }

                @Override
                public void onBinderLoadFailed(int errCode, String errMsg) {

                }

                @Override
                public void onBinderLoadError(int errCode, String errMsg) {

                }

                @Override
                public void onBinderUpToDate() {
                    Log.d(TAG, "onBinderUpToDate");
                    if (mView != null) {
                        mView.updateUI();
                        mView.updateAutoRecordingState(binderInteractor.isMeetAutoRecordingEnabled());
                    }
                    retrieveMembers();
                }

                @Override
                public void onBinderUpToDateFailed(int errCode, String errMsg) {

                }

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
                    Log.d(TAG, "onBinderUpdated");
                    if (mView != null) {
                        mView.updateUI();
                        mView.updateAutoRecordingState(binderInteractor.isMeetAutoRecordingEnabled());
                    }
                    retrieveMembers();
                }

                @Override
                public void onBinderDeleted() {
                    Log.d(TAG, "onBinderDeleted");
                    if (mView != null) {
                        mView.onClose();
                    }
                }

                @Override
                public void onBinderMemberTyping(BinderMember binderMember, long l) {

                }

                @Override
                public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

                }

                @Override
                public void onBinderRoutingStatusUpdated() {
                }

                @Override
                public void onBinderRSVPUpdated() {
                }
            });
            binderInteractor.load(mBaseObject,null);
        } else {
            Log.w(TAG, "onBinderLoadSuccess: no base object!");
        }
    }

    /**
     * super.cleanup runs first; the interactors are then released and nulled so later calls hit
     * their null guards.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (meetsInteractor != null) {
            meetsInteractor.cleanup();
            meetsInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    /**
     * After the base class handles its own load, the meet binder is reloaded, which re-registers
     * the callback and repeats the view refresh and member fetch.
     */
    @Override
    public void onBinderLoadSuccess(boolean hasMoreFeeds) {
        super.onBinderLoadSuccess(hasMoreFeeds);
        loadBinder();
    }

    @Override
    public void onViewCreate(MeetFlowDetailsView view) {
        // Meet updates are subscribed only once a view exists to receive them.
        super.onViewCreate(view);
        subscribeMeets();
    }

    private void subscribeMeets() {
        if (meetsInteractor != null) {
            meetsInteractor.subscribeMeets(null);
        }
    }

    @Override
    public void onMeetsCreated(List<UserBinder> binders) {

    }

    @Override
    public void onMeetsDeleted(List<UserBinder> binders) {

    }

    /**
     * Stops at the first entry matching the current meet per BinderUtil.isSameUserBinder, so the
     * view is refreshed at most once per batch.
     */
    @Override
    public void onMeetsUpdated(List<UserBinder> binders) {
        for (UserBinder binder : binders) {
            if (BinderUtil.isSameUserBinder(binder, mBaseObject)) {
                if (mView != null) {
                    mView.updateUI();
                    mView.updateAutoRecordingState(binderInteractor.isMeetAutoRecordingEnabled());
                }
                break;
            }

        }
    }

    /**
     * Refuses to start while any meet is in progress or when the current object is not a meet. For
     * example, a two-member meet of myself and a non-team peer becomes an audio call when VOIP is
     * enabled; three members, a team peer, or no VOIP all fall through to a regular meet.
     */
    public void startScheduledMeet() {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (mBaseObject == null || !mBaseObject.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        boolean isCall = false;
        BinderMember peer = null;
        List<BinderMember> members = mBaseObject.getInnerBinder().getMembers();

        // A meet with exactly one other non-team member is started as an audio call
        if (mBaseObject.getMemberCount() == 2) {
            for (BinderMember member : members) {
                if (!member.isMyself()) {
                    peer = member;
                    break;
                }
            }
            // peer stays null when every listed member is myself, which also forces the regular
            // meet path.
            isCall = peer != null && !peer.isTeam();

            if (isCall && MXUIFeatureConfig.hasVOIP()) {
                if (mView != null) {
                    mView.showProgress();
                }
                // peer is reassigned above, so this final copy is needed for the anonymous
                // callback to capture it.
                final BinderMember finalPeer = peer;

                LiveMeetManager.getInst().startAudioCall(mBaseObject, new UserImpl(finalPeer), new ApiCallback<CallSession>() {
                    @Override
                    public void onCompleted(CallSession callSession) {
                        onCallSessionReady(callSession);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (mView != null) {
                            mView.showCallFailedAlert();
                            mView.hideProgress();
                        }
                    }

                    // The session is handed to MXAudioCallManager before navigation, and progress
                    // is hidden only after navigateToCall.
                    public void onCallSessionReady(CallSession session) {
                        MXAudioCallManager.getInstance().setCallSession(session);
                        if (mView != null) {
                            mView.navigateToCall(finalPeer);
                            mView.hideProgress();
                        }
                    }
                });
            }
        }

        // This is the exact complement of the audio call condition above, so exactly one of the
        // two start paths runs.
        if (!isCall || !MXUIFeatureConfig.hasVOIP()) {
            startMeet();
        }
    }

    /**
     * Progress is hidden on both outcomes, but a start failure shows no message to the user.
     */
    private void startMeet() {
        if (mView != null) {
            mView.showProgress();
        }
        LiveMeetManager.getInst().startScheduledMeet(mBaseObject, null, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String sessionKey) {
                if (mView != null) {
                    mView.navigateToMeet(sessionKey);
                    mView.hideProgress();
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        }, null);
    }

    /**
     * Uses the same in-progress and meet-type guards as startScheduledMeet.
     */
    public void joinMeet() {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (mBaseObject == null || !mBaseObject.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + mBaseObject.getSessionKey());

        // An empty session key returns before progress is shown, so no spinner is left showing.
        if (TextUtils.isEmpty(mBaseObject.getSessionKey())) {
            return;
        }

        if (mView != null) {
            mView.showProgress();
        }
        LiveMeetManager.getInst().joinMeet(mBaseObject.getSessionKey(),new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String sessionKey) {
                if (mView != null) {
                    mView.navigateToMeet(sessionKey);
                    mView.hideProgress();
                }
            }

            @Override
            public void onMeetJoinFailed(int errorCode, String errorMsg) {
                if (mView != null) {
                    mView.hideProgress();
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

            }
        }, null);
    }

    /**
     * Requests a public view URL for the meet's recording resource; only the view URL reaches the
     * view, while the thumbnail and download URLs are ignored.
     */
    public void shareRecordUrl() {
        if (binderInteractor != null) {
            binderInteractor.fetchPublicViewUrl(binderInteractor.getMeetRecordResource(), new OnRequestPublicViewUrlCallback() {
                @Override
                public void onRequestPublicViewUrlSuccess(String url, String thumbUrl, String downloadUrl) {
                    if (mView != null) {
                        mView.onPublicViewUrlSuccess(url);
                    }
                }

                @Override
                public void onRequestPublicViewUrlFailed(int errCode, String errMsg) {
                    if (mView != null) {
                        mView.onPublicViewUrlFailed();
                    }
                }
            });
        }
    }

    /**
     * Otto event bus handler. Only ACTION_COPY_RECORD_TO is handled, and its event source must be
     * the destination UserBinder, otherwise the cast throws ClassCastException. The meet's
     * recording resource is copied there, and progress is hidden on success or failure.
     */
    @Subscribe
    public void onSubscribeEvent(final ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_COPY_RECORD_TO: {
                UserBinder userBinder = (UserBinder) event.getSource();
                if (mView != null) {
                    mView.showProgressWithMsg();
                }
                if (binderInteractor != null) {
                    binderInteractor.copyResource(binderInteractor.getMeetRecordResource(), userBinder, null, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            onSuccess(response);
                        }

                        public void onSuccess(Void response) {
                            if (mView != null) {
                                mView.hideProgress();
                                mView.onCopyBoardResourceSuccess();
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (mView != null) {
                                mView.hideProgress();
                                mView.onCopyBoardResourceFailed(errCode, errMsg);
                            }
                        }

                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The result of the delete is ignored and neither callback touches the view.
     */
    public void deleteMeet() {
        if (meetsInteractor == null || mBaseObject == null) {
            return;
        }

        Log.i(TAG, "deleteMeet");
        meetsInteractor.deleteMeet(mBaseObject, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                onSuccess(userBinder);
            }

            public void onSuccess(UserBinder userBinder) {

            }

            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
    }

    /**
     * Each BBCodeMaps filter key is applied to the text as a regular expression through
     * replaceAll, so map order matters when patterns overlap, and in the replacement values the
     * characters $ and \ are special. richText keeps the original input; if no filter changed
     * anything, it is set to null and only the plain text is sent. For example, input with a
     * markup tag matched by a filter goes out as stripped text plus the original as richText.
     */
    @Override
    public void sendTextMessage(String text, List<String> mentions) {
        if (mBinderFeedsInteractor != null) {
            String richText  = text;
            for (Map.Entry<String, String> bb : BBCodeMaps.getFilterMap().entrySet()) {
                text = text.replaceAll(bb.getKey().toString(), bb.getValue().toString());
            }
            if (text.equals(richText)) {
                richText = null;
            }
            mBinderFeedsInteractor.sendTextMessage(text, richText, mentions, null, mBaseObject, new Interactor.Callback<BinderFeed>() {
                @Override
                public void onCompleted(BinderFeed object) {
                    onSuccess(object);
                }

                public void onSuccess(BinderFeed feed) {
                    Log.i(TAG, "sendTextMessage success");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * resetAudioFeed runs right after the send is issued, whether or not the interactor exists,
     * and runs again if the send fails. The feed object was already passed into the send call
     * before the reset.
     */
    @Override
    public void sendVoiceMessage(String file, long duration, String name) {
        Log.i(TAG, "sendVoiceMessage: audio feed:{}", mAudioFeed);

        if (mBinderFeedsInteractor != null) {
            mBinderFeedsInteractor.sendVoiceMessage(mAudioFeed, file, duration, name, mBaseObject, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    onSuccess(object);
                }

                public void onSuccess(Void object) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    resetAudioFeed();
                }
            });
        }
        resetAudioFeed();
    }

    /**
     * Fetched members go to showMeetParticipant; a failed fetch leaves the previous participant
     * list in place.
     */
    private void retrieveMembers() {
        if (binderInteractor != null) {
            binderInteractor.retrieveMembers(new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> object) {
                    onSuccess(object);
                }

                public void onSuccess(List<BinderMember> object) {
                    if (mView != null) {
                        mView.showMeetParticipant(object);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Routing status and RSVP changes are deliberately ignored by this presenter.
     */
    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
