/*
 * Connects the live meet screen to the meet manager singleton, to an optional one-to-one call
 * session, and to three event buses. Commands from the view, such as mute, share, record, invite,
 * camera and leave, are passed to LiveMeetManager or the call session, and their async results are
 * turned back into view updates. Bus events are handled the same way: roster, share, audio, chat,
 * recording and call-state changes each map to specific view callbacks. initialize must run before
 * any event arrives, onViewCreate attaches the view, onViewDestroy detaches it, and cleanup
 * unregisters from the buses. Every async callback checks that the view is still attached.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Pair;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.ContactsSearchApi;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.common.framework.R;
import com.belrazo.core.ACLManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.audio.MXAudioManager;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.AudioCallSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

/**
 * Also serves as a PageElementsDataProvider, so share views can ask it for a page's annotation
 * elements through getPageElements.
 */
public class LiveMeetPresenterImpl implements LiveMeetPresenter<LiveMeetView>, PageElementsDataProvider {
    private final static String TAG = "LiveMeetPresenterImpl";
    /**
     * Set in onViewCreate and cleared in onViewDestroy. Async callbacks can finish after the view
     * is gone, so they test it for null before use.
     */
    private LiveMeetView view;
    /**
     * Null when the no-argument constructor is used. A null session means the screen shows a plain
     * meet; a non-null one makes leaveMeet hang up the call and lets invites convert the call into
     * a meet.
     */
    private final CallSession callSession;
    /**
     * Gets the non-empty unique id of each contact passed to inviteToMeet. Repeated invites add
     * the same id again, since the list is never deduplicated or cleared here.
     */
    private List<String> invitedUniqueIds = new ArrayList<>();
    /**
     * Assigned in initialize, so the roster handler that checks background state relies on
     * initialize having run first.
     */
    private Foreground foreground;
    /**
     * Bound to the meet's binder in initialize, but only when the manager already holds one.
     * Otherwise it stays uninitialised and an error is logged.
     */
    private FileImportInteractor fileImportInteractor;
    /**
     * Holds the latest element list delivered by a page element subscription. getPageElements
     * reads it back, and it is an atomic holder because the subscription callback writes to it.
     */
    private AtomicReference<List<BinderPageElement>> pageElements = new AtomicReference<>();

    public LiveMeetPresenterImpl() {
        this(null);
    }

    /**
     * The session's concrete class picks the peer display path in onViewCreate:
     * AudioCallSessionImpl gets the audio-call path, CallSessionImpl gets the PBX path.
     */
    public LiveMeetPresenterImpl(final CallSession callSession) {
        this.callSession = callSession;
    }

    private boolean isCallSessionImpl() {
        return callSession instanceof CallSessionImpl;
    }

    private boolean isAudioCallSession() {
        return callSession instanceof AudioCallSessionImpl;
    }

    /**
     * Called only after isCallSessionImpl holds, which is why the cast below is safe to perform.
     * If the call has no display name, the view gets a null name and an online phone search is
     * started with the SIP user name. The avatar is fetched separately, and initials built from
     * the display name are shown whether the fetch succeeds or fails.
     */
    private void showPeerInfoForPBX() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }
        Call call = ((CallSessionImpl) callSession).getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }

        final String peerName = call.getDisplayName();
        if (!StringUtils.isEmpty(peerName)) {
            view.showPeerName(peerName);
        } else {
            view.showPeerName(null);
            // search for peer online
            searchContactOnline(call.getSipUserName());
        }

        call.fetchPeerAvatar(new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                if (view != null) {
                    // The initials come from the same name that was displayed. When that name was
                    // empty, the helper is given the empty fallback.
                    view.showPeerAvatar(result, UserNameUtil.getInitials(peerName, ""));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showPeerAvatar(null, UserNameUtil.getInitials(peerName, ""));
                }
            }
        });
    }

    /**
     * Expects callSession to be an AudioCallSessionImpl whose peer is a UserImpl. Name and avatar
     * come from the peer's user object. A missing peer clears both name and avatar. Presence is
     * queried only while the call is not yet connected, so an unavailable notice can appear while
     * the call is still ringing.
     */
    private void showPeerInfoForMXAudio() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }
        User peer = callSession.getPeer();
        if (peer != null) {
            final UserObject userObject = ((UserImpl) peer).getUserObject();
            final String name = userObject.getName();
            if (!StringUtils.isEmpty(name)) {
                view.showPeerName(name);
            } else {
                view.showPeerName(null);
            }
            peer.fetchAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (view != null) {
                        view.showPeerAvatar(result, UserNameUtil.getInitials(userObject));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.showPeerAvatar(null, UserNameUtil.getInitials(userObject));
                    }
                }
            });

            // After the call connects, presence is no longer checked, because the peer has clearly
            // answered.
            if (callSession.getCallState() != CallState.CONNECTED) {
                // check if peer is available
                MEPCoreManager.getInstance().getPresenceManager().query(userObject, new Callback<PresenceInteractor.PresenceData>() {
                    @Override
                    public void onCompleted(PresenceInteractor.PresenceData result) {
                        List<Participant> participants = LiveMeetManager.getInst().getAllParticipants();
                        // A status of 100 stops here without telling the user anything. Any other
                        // status can produce the unavailable notice, if the guards below allow it.
                        if(result.status == 100){
                            return;
                        }
                        // peer not available while the call has at most two participants, tell the user
                        if (view != null && LiveMeetManager.getInst().isInCall() && participants != null && participants.size() <= 2) {
                            view.showUserUnavailable(name, result.status);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // do nothing
                    }
                });
            }
        } else {
            view.showPeerName(null);
            view.showPeerAvatar(null, null);
        }
    }

    /**
     * Leaves or ends the meet through the manager. The meet id is read before the request, so both
     * callbacks report the id of the meet actually being left. Progress is hidden on both
     * outcomes. Failure is reported twice: first to any registered end-meet listener, then to the
     * view.
     */
    private void leaveOrEndMeetInternal() {
        final String meetId = LiveMeetManager.getInst().getMeetId();

        LiveMeetManager.getInst().leaveOrEndMeet(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // inform the end meet listener, if any, that the meet has ended
                if (view != null) {
                    view.hideProgress();
                }
                if (MXUICustomizer.getOnEndMeetListener() != null && meetId != null) {
                    MXUICustomizer.getOnEndMeetListener().onMeetEnded(meetId);
                }
                // When the finished meet is the user's personal room, the room subscription is
                // dropped and then created again. The unsubscribe must come first so a fresh
                // subscription is opened. The object it returns is pushed to profile listeners so
                // they see the room's post-meet state.
                if (MyProfileInteractorImpl.getInstance().getPersonalRoom() != null && MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey().equals(meetId)) {
                    MyProfileInteractorImpl.getInstance().unsubscribeMeetRoom(meetId);
                    MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetId, new Callback<BinderObject>() {
                        @Override
                        public void onCompleted(BinderObject object) {
                            MyProfileInteractorImpl.getInstance().notifyMeetRoomUpdated(object);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }

            @Override
            public void onFailed(SessionError error) {
                if (view != null) {
                    view.hideProgress();
                }
                if (MXUICustomizer.getOnEndMeetListener() != null) {
                    MXUICustomizer.getOnEndMeetListener().onMeetEndFailed(error.getErrorCode(), error.getErrorMessage());
                }
                if (view != null) {
                    view.onMeetLeftFailed(error.getErrorCode(), error.getErrorMessage());
                }
            }
        });
    }

    private void onVideoSessionJoined() {

    }

    private void onVideoSessionLeft() {

    }

    /**
     * Registers this presenter with all three buses and prepares the file import interactor. It
     * must be paired with cleanup, or the buses keep a reference to this presenter and keep
     * delivering events to it.
     */
    @Override
    public void initialize(Void data) {
        MxMeetBusProvider.register(this);
        BusProvider.getInstance().register(this);
        EventBus.getDefault().register(this);

        foreground = Foreground.init((Application) ApplicationDelegate.getContext());
        fileImportInteractor = new FileImportInteractorImpl();
        if (LiveMeetManager.getInst().getBinderObject() != null) {
            fileImportInteractor.init(LiveMeetManager.getInst().getBinderObject());
        } else {
            Log.e("LiveMeetPresenterImpl", "binderObject is null!");
        }
    }

    /**
     * Undoes the three bus registrations made in initialize. The view reference is not touched
     * here; onViewDestroy clears it.
     */
    @Override
    public void cleanup() {
        MxMeetBusProvider.unregister(this);
        BusProvider.getInstance().unregister(this);

        EventBus.getDefault().unregister(this);
    }

    /**
     * Attaches the view and brings it in line with the current state, because the screen may open
     * in the middle of a meet. Call sessions first get peer info and call state. If a meet is
     * running, the meet id, recording state, host controls, audio button, chat badge, org, link
     * and sharing buttons are filled in, and any active share is shown or joined. If no meet is
     * running, the view is told the meet has left.
     */
    @Override
    public void onViewCreate(LiveMeetView liveMeetView) {
        this.view = liveMeetView;
        Log.i(TAG, "onViewCreate()");
        boolean isAudioSession = isAudioCallSession();
        boolean isPBXSession = isCallSessionImpl();

        if (isAudioSession || isPBXSession) {
            if (isAudioSession) {
                showPeerInfoForMXAudio();
            } else if (isPBXSession) {
                showPeerInfoForPBX();
            }
            // Only reached for the two call session types, so callSession is non-null here.
            view.onCallStateChanged(callSession.getCallState());
        }

        if (LiveMeetManager.getInst().isMeetInProgress()) {
            String meetId = LiveMeetManager.getInst().getMeetId();
            view.setMeetId(meetId);

            MxSession.RecordingStatus recordingStatus = LiveMeetManager.getInst().getRecordingStatus();
            view.setRecordingState(recordingStatus);

            boolean isHost = isHost();
            view.setLeaveButton(isHost);

            SessionRoster self = getMyself();
            view.setAudioButtonStatus(self);

            // setChatBadge can throw when the chat window is already open. Here the exception is
            // only printed, while the chat event handler resets the unread count in the same case.
            try {
                view.setChatBadge(LiveMeetManager.getInst().getUnreadMessageCount());
            } catch (LiveMeetView.ChatWindowAlreadyShownException e) {
                e.printStackTrace();
            }

            BinderObject binderObject = LiveMeetManager.getInst().getBinderObject();
            if (binderObject != null && binderObject.getOwner() != null) {
                view.setOrgId(binderObject.getOwner().getOrgId());
            }
            view.setMeetLink(LiveMeetManager.getInst().getMeetUrl());
            view.setSharingButton(isSharingSupported());
            view.setSharingButtonSelected(false);

            // A screen share takes priority over a file share. A viewer either shows the share at
            // once, if a screen share provider already exists, or joins first. The presenter only
            // marks the sharing button as selected, and nothing happens while the share is hidden.
            if (isScreenShareStarted()) {
                if (!isPresenter()) {
                    if (!LiveMeetManager.getInst().screenShareIsHidden()) {
                        if(LiveMeetManager.getInst().getScreenShareProvider() != null) {
                            view.onScreenShareStarted();
                        } else {
                            LiveMeetManager.getInst().joinScreenShare(new com.belrazo.meetsdk.ApiCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {

                                }

                                @Override
                                public void onFailed(SessionError sessionError) {
                                    if (view == null) {
                                        return;
                                    }
                                    // Only error code 520 gives the user a message. Other join
                                    // failures are ignored.
                                    if (520 == sessionError.getErrorCode()) {
                                        view.showError(ApplicationDelegate.getString(R.string.There_Are_No_Active_Screen_Share_Sessions_To_Join));
                                    }
                                }
                            });
                        }
                    }
                } else {
                    view.setSharingButtonSelected(true);
                }
            } else if (isFileShareStarted()) {
                Log.d(TAG, "onViewCreate fileSharing is started, join it");
                LiveMeetManager.getInst().joinFileShare(new com.belrazo.meetsdk.ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.onFileShareStarted();
                            view.setSharingButtonSelected(isPresenter());
                        }
                    }

                    @Override
                    public void onFailed(SessionError sessionError) {

                    }
                });
            }

            final MXAudioManager manager;
            // The speaker listener is attached only when this user's roster is in the VoIP channel
            // and an audio manager exists. Later audio join events attach it in the other cases.
            boolean isInCall = LiveMeetManager.getInst().getMyRoster() != null && LiveMeetManager.getInst().getMyRoster().isInVoipChannel();
            if (isInCall && (manager = LiveMeetManager.getInst().getMXAudioManager()) != null) {
                manager.addSpeakerStateListener(speakerStateListener);
                manager.updateSpeakerListeners();
            }

        } else {
            view.onMeetLeft();
        }
    }

    /**
     * Only drops the view reference. Bus registrations stay in place until cleanup, so events
     * arriving after this point are ignored by the null checks.
     */
    @Override
    public void onViewDestroy() {
        Log.i(TAG, "onViewDestroy()");
        this.view = null;
    }

    /**
     * Receives audio call events on the main thread through the default EventBus. On reaching
     * CONNECTED, the view is refreshed with the same meet state that onViewCreate sets, because
     * the meet behind the call is only available once the call has connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(final MXAudioCallManager.CallSessionEvent event) {
        final MXAudioCallManager.CallSessionEventType type = event.getEventType();
        Log.i(TAG, "onCallEvent: eventType={}", type);
        if (type == MXAudioCallManager.CallSessionEventType.CALL_STATE_CHANGED) {
            CallState state = (CallState) event.getData();
            Log.i(TAG, "onCallEvent: state={}", state);
            if (view != null) {
                view.onCallStateChanged(state);
                if (state == CallState.CONNECTED) {
                    if (callSession != null) {
                        Meet meet = callSession.getMeet();
                        if (meet != null) {
                            view.setMeetId(meet.getID());
                        }
                    }

                    MxSession.RecordingStatus recordingStatus = LiveMeetManager.getInst().getRecordingStatus();
                    view.setRecordingState(recordingStatus);

                    boolean isHost = isHost();
                    view.setLeaveButton(isHost);

                    SessionRoster self = getMyself();
                    view.setAudioButtonStatus(self);

                    view.setSharingButton(isSharingSupported());
                }
            }
        }
    }

    /**
     * Only UPDATE events for this presenter's own call are passed on. Updates for other PBX calls
     * are compared by equality and dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(final PBXCallManager.CallEvent event) {
        PBXCallManager.CallEventType eventType = event.getEventType();
        if (eventType == PBXCallManager.CallEventType.UPDATE) {
            Log.i(TAG, "onCallsUpdated");
            if (callSession instanceof CallSessionImpl) {
                Call call = ((CallSessionImpl) callSession).getCall();
                if (call != null && call.equals(event.getCall())) {
                    if (view != null) {
                        view.onCallStateChanged(event.getCall().getCallState());
                    }
                }
            }
        }
    }

    /**
     * A failed reconnect is shown as an ENDED call state, so the view handles it the same way as a
     * normal hang-up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(final PBXCallManager.CallSessionEvent event) {
        final PBXCallManager.CallSessionEventType type = event.getEventType();
        Log.i(TAG, "onCallEvent: eventType={}", type);
        if (type == PBXCallManager.CallSessionEventType.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
            if (view != null) {
                view.onCallStateChanged(CallState.ENDED);
            }
        }
    }

    /**
     * True only when three things hold. Document or screen sharing is enabled in the feature
     * config. The ACL allows screen or file sharing, and a missing ACL manager counts as allowed.
     * The meet is flexible or this user is the presenter. Example: documents enabled, ACL with
     * screen false and file true, not flexible and not presenter gives false.
     */
    @Override
    public boolean isSharingSupported() {
        boolean isFeatureSupported = false;
        boolean isACLSupported = true;

        if(MXUIFeatureConfig.hasShareDocument() || MXUIFeatureConfig.hasShareScreen())
            isFeatureSupported = true;

        ACLManager aclManager = MEPCoreManager.getInstance().getACLManager();
        if (aclManager != null) {
            isACLSupported = aclManager.canShareScreen() || aclManager.canShareFile();
        }

        return isFeatureSupported && isACLSupported
                && (LiveMeetManager.getInst().isFlexible() || isPresenter());
    }

    /**
     * A missing ACL manager counts as allowing video. Attendees who are not host also need the
     * attendee video feature flag. Example: video feature on, ACL allows, not host and attendee
     * flag off gives false.
     */
    @Override
    public boolean isVideoSupported() {
        boolean isACLSupported = true;

        if (MEPCoreManager.getInstance().getACLManager() != null) {
            isACLSupported = MEPCoreManager.getInstance().getACLManager().showMeetVideo();
        }

        return MXUIFeatureConfig.hasVideo() && isACLSupported
                && (isHost() || MXUIFeatureConfig.hasVideoForAttendee());
    }

    @Override
    public boolean isVoIPSupported() {
        return MXUIFeatureConfig.hasTelephony() || MXUIFeatureConfig.hasVOIP();
    }

    /**
     * Does nothing if no meet is running. With a call session, the call is hung up through
     * endCall. Without one, the meet is left or ended through the manager, whose callbacks hide
     * the progress shown here.
     */
    @Override
    public void leaveMeet() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        if (callSession != null) {
            endCall();
        } else {
            leaveOrEndMeetInternal();
        }
    }

    /**
     * With a VoIP provider, only the local stream is muted, with no callback. Otherwise a mute
     * request for a one-element list holding this user's roster goes to the server, and progress
     * is shown until it answers either way.
     */
    @Override
    public void muteMyself() {
        Log.i(TAG, "muteMyself()");

        if (LiveMeetManager.getInst().getVoipProvider() != null) {
            LiveMeetManager.getInst().getVoipProvider().muteSelf(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<Participant> peers = new ArrayList<>();
            peers.add(getMyself());
            LiveMeetManager.getInst().mutePeers(peers, new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * The same two paths as muteMyself, sending unmute through the provider or an unmute request
     * to the server.
     */
    @Override
    public void unmuteMyself() {
        Log.i(TAG, "unmuteMyself()");

        if (LiveMeetManager.getInst().getVoipProvider() != null) {
            LiveMeetManager.getInst().getVoipProvider().unmuteSelf(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<Participant> peers = new ArrayList<>();
            peers.add(getMyself());
            LiveMeetManager.getInst().unmutePeers(peers, new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * The outcome is shown as a toast, not as progress, and the view is not blocked while the
     * request runs.
     */
    @Override
    public void muteAll() {
        Log.i(TAG, "muteAll()");

        LiveMeetManager.getInst().muteAll(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (null != view) {
                    view.showToastMessage(R.string.Muted_Successfully);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (null != view) {
                    view.showToastMessage(R.string.Failed_to_Mute);
                }
            }
        });
    }

    /**
     * Without an audio manager, which can happen before audio is joined, the request is dropped.
     */
    @Override
    public void turnonSpeaker(boolean turnOn) {
        Log.i(TAG, "turnonSpeaker on = {}", turnOn);
        MXAudioManager manager = LiveMeetManager.getInst().getMXAudioManager();
        if (manager != null) {
            manager.forceSpeakerOn(turnOn);
        }
    }

    @Override
    public SessionRoster getMyself() {
        return LiveMeetManager.getInst().getMyRoster();
    }

    /**
     * Shows audio progress until the manager's auto-join callback reports either success or
     * failure. Only failure passes the session error on to the view.
     */
    @Override
    public void joinAudioConf(final boolean useParticipantCode) {
        if (view != null) {
            view.showAudioProgress();
        }
        LiveMeetManager.getInst().joinAudio(useParticipantCode, true, new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                if (view != null) {
                    view.hideAudioProgress();
                }
            }
            @Override
            public void onAudioAutoJoinFailed(SessionError error) {
                if (view != null) {
                    view.hideAudioProgress();
                    view.onSessionError(error);
                }
            }
        });
    }

    @Override
    public void leaveAudioConf() {
        if (view != null) {
            view.showAudioProgress();
        }
        LiveMeetManager.getInst().leaveAudio(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideAudioProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideAudioProgress();
                }
            }
        });
    }

    @Override
    public boolean isAudioStarted() {
        return LiveMeetManager.getInst().isAudioStarted();
    }

    @Override
    public boolean isFileShareStarted() {
        return LiveMeetManager.getInst().isFileSharingStarted();
    }

    @Override
    public boolean isScreenShareStarted() {
        return LiveMeetManager.getInst().isScreenSharingStarted();
    }

    /**
     * On success the view switches to panel 2. On failure it only hides progress.
     */
    @Override
    public void startShareExistFiles() {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareExistedFiles(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.switchToPanel(2);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void startWhiteBoard(String title) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareWhiteBoard(title, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * An empty file name shows an error and sends no request. On failure, error code 775 also
     * triggers the convert-failed notice, and the upload error dialog is shown in every failure
     * case.
     */
    @Override
    public void startShareFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareWithFile(fileName, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "onFailed: error={}", sessionError);
                if (view != null) {
                    view.hideProgress();
                    if (sessionError.getErrorCode() == 775) {
                        view.showFileConvertFailed();
                    }
                    view.showUploadFileErrorDialog(sessionError.getErrorCode(), sessionError.getErrorMessage());
                }
            }
        });
    }

    /**
     * Checks in order: null info or empty path shows an error, and a path to a file that does not
     * exist returns silently without progress. Only then is the absolute path shared together with
     * the size, background, thumbnail and length taken from the video info.
     */
    @Override
    public void startShareVideoFile(final ImageProcessor.VideoInfo videoInfo) {
        if (videoInfo == null || android.text.TextUtils.isEmpty(videoInfo.path)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        File audioFile = new File(videoInfo.path);
        if (!audioFile.exists()) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareVideoFile(audioFile.getAbsolutePath(), null, videoInfo.width, videoInfo.height, videoInfo.backgroupPath, videoInfo.thumbnailPath, videoInfo.length, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                    view.showUploadFileErrorDialog(sessionError.getErrorCode(), sessionError.getErrorMessage());
                }
            }
        });
    }

    /**
     * The view switches to its floating mode before the request goes out, so it does so whether or
     * not the share starts. Only error code 518 produces a message for the user.
     */
    @Override
    public void startScreenSharing(Object data) {
        if (view != null) {
            view.switchToFloating();
        }

        LiveMeetManager.getInst().startScreenShare(data, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(TAG, "onFailed: error={}", sessionError);
                if (sessionError.getErrorCode() == 518 &&
                        view != null) {
                    view.showError(ApplicationDelegate.getString(R.string.You_Cant_Share_Your_Screen_Now_As_Another_Participant_Is_Sharing));
                }
            }
        });
    }

    @Override
    public void pauseScreenShare(boolean showProgress) {
        LiveMeetManager.getInst().pauseScreenShare(showProgress);
    }

    @Override
    public void resumeScreenShare(boolean showProgress) {
        LiveMeetManager.getInst().resumeScreenShare(showProgress);
    }

    /**
     * The flag chooses between quitting a screen share and quitting a file share, and each has its
     * own view callback. Without a running meet it returns before showing progress.
     */
    @Override
    public void stopSharing(boolean isScreenShare) {
        if (!LiveMeetManager.getInst().isMeetInProgress()) {
            Log.w(TAG, "stopSharing(), meet not in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        if (isScreenShare) {
            LiveMeetManager.getInst().quitScreenShare(new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.onScreenShareEnded();
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.e(TAG, "stopFileShare(), code={}, message={}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                    if (view != null) {
                        view.hideProgress();
                        // Only this error code gets a message. Other failures just hide progress.
                        if (519 == sessionError.getErrorCode()) {
                            view.showError(ApplicationDelegate.getString(R.string.You_Cant_Stop_The_Screen_Sharing_As_You_Are_Not_Host));
                        }
                    }
                }
            });
        } else {
            LiveMeetManager.getInst().quitFileShare(new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.onFileShareEnded();
                    }
                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.e("LiveMeetPresenterImpl", "onFailed error=" + sessionError);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * The view is updated before the caller's callback runs. The callback may be null, and on
     * success it receives null.
     */
    @Override
    public void forceEndScreenSharing(final com.belrazo.meetsdk.ApiCallback<Void> userCallback) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().forceendScreenShare(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.onScreenShareEnded();
                }
                if(userCallback != null) {
                    userCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
                if(userCallback != null) {
                    userCallback.onFailed(sessionError);
                }
            }
        });
    }

    /**
     * Same order and null handling as forceEndScreenSharing, applied to file presenting.
     */
    @Override
    public void forceEndFilePresenting(final com.belrazo.meetsdk.ApiCallback<Void> userCallback) {
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().endFilePresenting(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.onFileShareEnded();
                }
                if(userCallback != null) {
                    userCallback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + sessionError);
                if (view != null) {
                    view.hideProgress();
                }
                if(userCallback != null) {
                    userCallback.onFailed(sessionError);
                }
            }
        });
    }

    @Override
    public boolean isHost() {
        return LiveMeetManager.getInst().isHost();
    }

    @Override
    public boolean isPresenter() {
        return LiveMeetManager.getInst().isPresenter();
    }

    @Override
    public MxSessionProvider.MxRecordingStatus getRecordingStatus() {
        return LiveMeetManager.getInst().getMxRecordingStatus();
    }

    /**
     * Example transitions: PAUSED becomes RESUMED, STARTED is left as is, and any other status,
     * including STOPPED, becomes STARTED.
     */
    @Override
    public void startRecording() {

        MxSessionProvider.MxRecordingStatus status = getRecordingStatus();
        if (status == MxSessionProvider.MxRecordingStatus.PAUSED) {
            LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.RESUMED);
        } else if (status != MxSessionProvider.MxRecordingStatus.STARTED) {
            LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.STARTED);
        }
    }

    @Override
    public void pauseRecording() {
        LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.PAUSED);
    }

    @Override
    public void stopRecording() {
        LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.STOPPED);
    }

    /**
     * Only error code 1283 is shown to the user. Success and other failures produce no view update
     * here; the camera events handled in the roster handler report the result.
     */
    @Override
    public void turnOnCamera(int cameraDir) {
        LiveMeetManager.getInst().startVideo(cameraDir, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (1283 == sessionError.getErrorCode() && view != null) {
                    view.showError(ApplicationDelegate.getString(R.string.There_Is_No_Connected_Camera));
                }
            }
        });
    }

    /**
     * When other participants have video, only this user's video is turned off, so their streams
     * keep playing. Otherwise the whole video session is left.
     */
    @Override
    public void turnoffCamera() {
        if (LiveMeetManager.getInst().isOtherVideoStarted()) {
            LiveMeetManager.getInst().turnOffMyVideo(new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onFailed(SessionError sessionError) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                }
            });
        } else {
            LiveMeetManager.getInst().leaveVideo();
        }
    }

    @Override
    public void checkVideoStatus() {
        if (LiveMeetManager.getInst().isOtherVideoStarted()) { //Has someone else started the video
            if (!LiveMeetManager.getInst().isVideoSessionJoined()) { //We have not joined the video so we join it now
                LiveMeetManager.getInst().joinVideo(new com.belrazo.meetsdk.ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                    }

                    @Override
                    public void onFailed(SessionError sessionError) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                        // Only error code 1285 reaches the view. Other join failures are only
                        // logged.
                        if (1285 == sessionError.getErrorCode() && view != null) {
                            view.onVideoSessionJoinFailed(sessionError.getErrorCode(), ApplicationDelegate.getString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                        }
                    }
                });
            }
        } else { //No one else started video.
            if (!LiveMeetManager.getInst().isMyVideoStarted() && LiveMeetManager.getInst().isVideoSessionJoined()) {  //Our own video is not started either, so leave the joined video session.
                LiveMeetManager.getInst().leaveVideo();
            }
        }
    }

    /**
     * The manager's count is reset first, so the next chat event starts again from zero even if
     * updating the badge throws.
     */
    @Override
    public void markChatMessagesAsRead() {
        LiveMeetManager.getInst().resetUnreadMessageCount();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (LiveMeetView.ChatWindowAlreadyShownException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasFileToSave() {
        return LiveMeetManager.getInst().hasFilesToSave();
    }

    /**
     * Meet-level events for this user, chosen by numeric id: 267 passes a Boolean lock flag to the
     * view, 265 hides progress, and 257 reports the meet as ended.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetSelfEvent event) {
        switch (event.getId()) {
            case 267:
                if (view != null) {
                    view.showLockIndication((Boolean) event.param1);
                }
                break;
            case 265:
                if (view != null) {
                    view.hideProgress();
                }
                break;
            case 257:
                if (MXUICustomizer.getOnEndMeetListener() != null) {
                    // The meet id is read only while the meet still counts as in progress. If it
                    // is not, the end-meet listener is skipped, but the view is still told.
                    String meetId = null;
                    if (LiveMeetManager.getInst().isMeetInProgress()) {
                        meetId = LiveMeetManager.getInst().getMeetId();
                    }
                    if (meetId != null) {
                        MXUICustomizer.getOnEndMeetListener().onMeetEnded(meetId);
                    }
                }
                if (view != null) {
                    view.onMeetEnded();
                }
                break;
        }
    }

    /**
     * Roster events chosen by numeric id, covering joins, own roster changes, host and presenter
     * changes, and the video and camera notifications.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent event) {
        switch (event.getId()) {
            case 1025:
                // At least 3 participants in call session and meet, then show alert
                int meetJoinedParticipant = countJoinedParticipants(true);
                if (callSession != null) {
                    boolean waitingOnBizserverResponse = false;
                    // A roster that belongs to someone else and is still waiting for a response is
                    // not counted as joined yet. In that case the meet session's participant list
                    // size, which may include pending users, is used for the limit instead.
                    if (!event.roster.isMyself()
                            && event.roster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
                        waitingOnBizserverResponse = true;
                    }

                    if (view != null && (meetJoinedParticipant > 2 || (waitingOnBizserverResponse && countMeetParticipants() > 2))) {
                        view.onCallUserExceed();
                    }

                    // The unavailable notice is hidden once a roster other than the current user
                    // reaches JOINED.
                    if (view != null && event.roster.getInvitedState() == SessionRoster.InviteState.JOINED
                            && !MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(event.roster.getUserId())) {
                        view.hideUserUnavailable();
                    }
                }

                // Recording starts automatically only under four conditions: the server provider's
                // user agent equals that exact string, nothing is recorded yet, auto-recording is
                // enabled, and at least two rosters including the host have joined.
                if ("Belrazo SDK".equals(ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent())
                        && LiveMeetManager.getInst().getRecordingStatus() == MxSession.RecordingStatus.None
                        && MXUIFeatureConfig.isAutoRecordingEnabled()
                        && meetJoinedParticipant >= 2) {
                    LiveMeetManager.getInst().setRecordingStatus(MxSessionProvider.MxRecordingStatus.STARTED);
                }
                break;

            case 1026:
                SessionRoster roster = event.roster;
                // Only the current user's roster changes refresh the leave and audio buttons,
                // because other rosters do not affect these controls.
                if (roster.isMyself()) {
                    if (view != null) {
                        view.setLeaveButton(roster.isHost());
                        view.setAudioButtonStatus(roster);
                    }
                }
                break;

            case 1034:
                if (view != null && LiveMeetManager.getInst().isMeetInProgress()) {
                    view.onHostChanged(LiveMeetManager.getInst().isHost());
                }
                break;
            case 1035: {
                if (view != null) {
                    view.onReclaimHostSuccess();
                }
            }
            break;
            case 1028:
                if (view != null && LiveMeetManager.getInst().isMeetInProgress()) {
                    view.onPresenterChanged(LiveMeetManager.getInst().getPresenter());
                }
                break;

            case 1030:
                // No video session is joined while the app is in the background. In that case the
                // whole handler returns early.
                if (foreground.isBackground()) {
                    return;
                }
                LiveMeetManager.getInst().joinVideo(new com.belrazo.meetsdk.ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {

                    }

                    @Override
                    public void onFailed(SessionError sessionError) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                        if (1285 == sessionError.getErrorCode() && view != null) {
                            view.onVideoSessionJoinFailed(sessionError.getErrorCode(), ApplicationDelegate.getString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                        }
                    }
                });
                break;
            case 1031:
                LiveMeetManager.getInst().leaveVideo();
                break;

            case 1032:
                if (view != null) {
                    // Compared against Boolean.TRUE, so a null or non-Boolean parameter counts as
                    // closed, or in the next case as left.
                    boolean isOpen = Boolean.TRUE == event.param1;
                    if (isOpen) {
                        view.onCameraOpened();
                    } else {
                        view.onCameraClosed();
                    }
                }
                break;
            case 1033:
                if (view != null) {
                    boolean isJoin = Boolean.TRUE == event.param1;
                    if (isJoin) {
                        view.onVideoSessionJoinSuccess();
                        onVideoSessionJoined();
                    } else {
                        view.onVideoSessionLeaveSuccess();
                        onVideoSessionLeft();
                    }
                }
                break;
        }
    }

    /**
     * Audio events chosen by numeric id: 1800 shows audio progress, 1794 and 1795 mark audio
     * joined and left, and 1798 and 1799 switch voice on and off.
     */
    @com.squareup.otto.Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        switch (event.getId()) {
            case 1800:
                if (view != null) {
                    view.showAudioProgress();
                }
                break;
            case 1794:
                MXAudioManager manager;
                manager = LiveMeetManager.getInst().getMXAudioManager();
                if (manager != null) {
                    // The same listener instance is added here and removed under 1795, so add and
                    // remove always refer to one object.
                    manager.addSpeakerStateListener(speakerStateListener);
                    manager.updateSpeakerListeners();
                }
                if (view != null) {
                    view.hideAudioProgress();
                    view.toggleAutoScreenOff(true);
                }

                break;
            case 1795:
                manager = LiveMeetManager.getInst().getMXAudioManager();
                if (manager != null) {
                    manager.removeSpeakerStateListener(speakerStateListener);
                    // After removal, an all-false speaker state is pushed to the view, because the
                    // audio manager no longer reports any state to it.
                    speakerStateListener.onSpeakerStateUpdated(false, false, false);
                }
                if (view != null) {
                    view.hideAudioProgress();
                    SessionError sessionError = (SessionError) event.param1;
                    view.onAudioLeft(sessionError);
                    view.toggleAutoScreenOff(false);
                }
                break;
            case 1798:
                if (view != null) {
                    view.enableVoice(true);
                }
                break;
            case 1799:
                if (view != null) {
                    view.enableVoice(false);
                }
                break;
        }
    }

    /**
     * A single shared instance, so the audio manager can match it on removal. It only forwards
     * speaker state to the view while one is attached.
     */
    private final MXAudioManager.SpeakerStateListener speakerStateListener = new MXAudioManager.SpeakerStateListener() {
        @Override
        public void onSpeakerStateUpdated(boolean isBuiltInSpeakerOn, boolean isBuiltInSpeakerAvailable, boolean isUsbSpeakerAvailable) {
            if (view != null) {
                view.onSpeakerStateUpdated(isBuiltInSpeakerOn, isBuiltInSpeakerAvailable, isUsbSpeakerAvailable);
            }
        }
    };

    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRecordEvent event) {
        // Only id 1281 is handled. Its tag carries the new recording status, and the view shows it
        // as is.
        switch (event.getId()) {
            case 1281:
                MxSession.RecordingStatus status = (MxSession.RecordingStatus) event.getTag();
                if (view != null) {
                    view.setRecordingState(status);
                }
                break;
        }
    }

    /**
     * Share events chosen by numeric id. Each passes to the view the matching share lifecycle
     * change, page switch, image or signature request, annotation menu, or bubble event, casting
     * the event's parameters to the types the view expects.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent event) {
        switch (event.getId()) {
            case 517:
                if (view != null) {
                    view.onFileShareStarted();
                }
                break;
            case 518:
                if (view != null) {
                    view.onFileShareEnded();
                }
                break;
            case 519:
                // Only non-presenters are switched into viewing a started screen share, and only
                // during a meet. The presenter's own share produces no viewer change.
                if (view != null && LiveMeetManager.getInst().isMeetInProgress() &&
                        !LiveMeetManager.getInst().isPresenter()) {
                    view.onScreenShareStarted();
                }
                break;
            case 520:
                if (view != null) {
                    view.onScreenShareEnded();
                }
                break;
            case 514:
                if (view != null) {
                    view.onSharingPageSwitched();
                }
                break;

            case 521:
                if (view != null) {
                    view.onPickImage();
                }
                break;

            case 522:
                if (view != null) {
                    view.onEditSignature();
                }
                break;

            case 523:
                if (view != null) {
                    view.onShowAnnotContextMenu((RectF) event.param2, (ShapeDrawStyle) event.param3, (Boolean) event.param4);
                }
                break;

            case 524:
                if (view != null) {
                    view.onHideAnnotSelectContextMenu();
                }
                break;

            case 525:
                if (view != null) {
                    view.onCreateBubble(event.param2);
                }
                break;
            case 526:
                if (view != null) {
                    view.onEditBubble(event.param2);
                }
                break;
            case 527:
                if (view != null) {
                    view.onShowBubblePlayIndicator((Boolean) event.param2, (RectF) event.param3);
                }
                break;
        }
    }

    /**
     * Shares the ActionEvent type with onSubscribeActionEvent. Each method acts on its own ids and
     * ignores the others.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(final ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_INVITEE_MEMBER_TO_LIVE_MEET:
                // The source of an invite event is expected to be a list of contacts. It goes
                // unchecked into inviteToMeet, which returns early on null.
                List<ContactInfo> users = (List<ContactInfo>) event.getSource();
                inviteToMeet(users);
                break;
            case ActionEvent.ACTION_SNAP_SCREEN_TO:
                shareSnapshotFromEvent(event);
                break;
            case ActionEvent.ACTION_COPY_FILE_TO:
                copyFileFromEvent(event);
                break;
        }
    }

    /**
     * Only bundles with action_module 1 and a file entity are handled, and only while the meet has
     * a binder. A BinderFile is built from just the item id and object id, then copied from the
     * meet binder to the binder in the event source, into the optional folder. The result is
     * reported with the snap success and failure callbacks.
     */
    private void copyFileFromEvent(ActionEvent event) {
        Bundle bundle = event.getArguments();
        if (bundle != null && bundle.getInt("action_module") == 1) {
            final BinderObject binderObject = LiveMeetManager.getInst().getBinderObject();
            if (binderObject == null) {
                return;
            }
            Object value = Parcels.unwrap(bundle.getParcelable("entity"));
            if (value instanceof BinderFileVO) {
                BinderFile binderFile = new BinderFile();
                BinderFileVO fileEntity = (BinderFileVO) value;
                binderFile.setId(fileEntity.getItemId());
                binderFile.setObjectId(fileEntity.getObjectId());

                BinderFolder binderFolder = null;
                BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                if (binderFolderVO != null) {
                    binderFolder = binderFolderVO.toBinderFolder();
                }

                if (view != null) {
                    view.showProgress();
                }
                UserBinder userBinder = (UserBinder) event.getSource();
                BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();

                interactor.init(binderObject, null, null);
                interactor.copyFiles(Arrays.asList(binderFile),
                        userBinder, binderFolder, new Callback<List<BinderFile>>() {
                            @Override
                            public void onCompleted(List<BinderFile> object) {
                                if (view != null) {
                                    view.onSnapSuccess();
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.onSnapFailed(errorCode, errorMsg);
                                    view.hideProgress();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Copies all of the meet's files into the chosen binder and folder, and leaves the meet only
     * after the copy succeeds. If no meet is running or it lacks files or a binder, nothing
     * happens. A failed copy is only logged, and the meet stays open.
     */
    private void copyMeetFilesToBinder(UserBinder binder, BinderFolder targetFolder) {
        List<BinderFile> files = null;
        BinderObject binderObject = null;
        if (LiveMeetManager.isMeetInProgress()) {
            files = LiveMeetManager.getInst().getAllFiles();
            binderObject = LiveMeetManager.getInst().getBinderObject();
        }

        if (files == null || binderObject == null) {
            return;
        }

        BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binderObject, null, null);
        interactor.copyFiles(files,
                binder.getInnerBinder().getUserBinder(), targetFolder, new Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> object) {
                        leaveMeet();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "copyPages errorCode = {}, message = {}", errorCode, errorMsg);
                    }
                });
    }

    /**
     * Only handles action_module 1. The target binder is given as a BinderObject holding just the
     * binder id. The screenshot's width and height are read from the image file before the image
     * page is created in the optional folder. Progress is hidden on both outcomes.
     */
    private void shareSnapshotFromEvent(ActionEvent event) {
        Bundle bundle = event.getArguments();
        if (bundle != null && event.getArguments().getInt("action_module") == 1) {
            UserBinder binderObject = (UserBinder) event.getSource();
            BinderObject binder = new BinderObject();
            binder.setObjectId(binderObject.getBinderId());
            String bmpPath = event.getArguments().getString("screen_bmp_path");
            String bmpThumbPath = event.getArguments().getString("screen_bmp_thumb_path");
            final BinderFolder binderFolder;
            BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));

            if (binderFolderVO != null) {
                binderFolder = binderFolderVO.toBinderFolder();
            } else {
                binderFolder = null;
            }

            if (view != null) {
                view.showProgress();
            }

            // The returned size pair is used without a null check, so the screenshot path has to
            // point to a readable image.
            Pair<Integer, Integer> size = ImageUtil.getImageSize(bmpPath);
            FileImportInteractor interactor = new FileImportInteractorImpl();
            interactor.init(binder);
            interactor.createImageFile(binderFolder, bmpPath, null, size.first, size.second, bmpThumbPath, bmpPath, false, null, new Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile object) {
                    if (view != null) {
                        view.onSnapSuccess();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.onSnapFailed(errorCode, errorMsg);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * For id 2058 the badge shows the manager's unread count. If the chat window is already open,
     * setChatBadge throws, and the count is reset, because the messages are already visible.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetChatEvent event) {
        switch (event.getId()) {
            case 2058:
                try {
                    if (view != null) {
                        view.setChatBadge(LiveMeetManager.getInst().getUnreadMessageCount());
                    }
                } catch (LiveMeetView.ChatWindowAlreadyShownException e) {
                    LiveMeetManager.getInst().resetUnreadMessageCount();
                }
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetAnnotationEvent event) {
        switch (event.getId()) {
            case 2305: {
                AnnotationToolProvider annotationToolProvider = (AnnotationToolProvider) event.param1;
                break;
            }
            // Refreshes the undo and redo buttons from the provider carried in the event. A null
            // provider changes nothing.
            case 2306: {
                AnnotationToolProvider annotationToolProvider = (AnnotationToolProvider) event.param1;
                if (view != null && annotationToolProvider != null) {
                    view.onUndoRedoChanged(annotationToolProvider.canUndo(), annotationToolProvider.canRedo());
                }
                break;
            }
        }
    }

    /**
     * Id 4097 selects VoIP and id 4098 selects telephony as the audio mode in the view.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.ParticipantEvent event) {
        switch (event.getId()) {
            case 4097:
                if (view != null) {
                    view.selectVoIP();
                }
                break;
            case 4098:
                if (view != null) {
                    view.selectTelephony();
                }
                break;
        }
    }

    /**
     * Handles copying pages to a binder. The folder is optional, while a null target binder
     * cancels the copy. On success the copy also leaves the meet through copyMeetFilesToBinder.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeActionEvent(ActionEvent event) {
        switch (event.getId()) {
            case ActionEvent.ACTION_LIVE_MEET_COPY_PAGE_TO:
                BinderFolder binderFolder = null;
                BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                if (binderFolderVO != null) {
                    binderFolder = binderFolderVO.toBinderFolder();
                }
                UserBinder binder = (UserBinder) event.getSource();
                if (binder == null) {
                    return;
                }
                copyMeetFilesToBinder(binder, binderFolder);
                break;
        }
    }

    /**
     * Looks up the caller's number on the server and compares it with each member's extension,
     * phone and work phone numbers using the platform's loose phone number matching. The first
     * member that matches is added as a contact, and the loop stops there. The returned user is
     * not used to update the peer name shown.
     */
    private void searchContactOnline(String number) {
        if (StringUtils.isEmpty(number)) {
            return;
        }
        final String phoneNumber = number;
        Log.i(TAG, "searchOnline(), search from server.");
        ContactsSearchApi.getInstance().searchOnline(phoneNumber, new Callback<List<BizGroupMember>>() {
            @Override
            public void onCompleted(final List<BizGroupMember> list) {
                Log.i(TAG, "searchOnline(), completed.");
                if (list != null) {
                    for (BizGroupMember result : list) {
                        if (PhoneNumberUtils.compare(result.getExtPhoneNum(), phoneNumber) ||
                                PhoneNumberUtils.compare(result.getPhoneNum(), phoneNumber) ||
                                PhoneNumberUtils.compare(result.getWorkPhoneNum(), phoneNumber)) {
                            ChatClientImpl.getInstance().addContactWithUserId(result.getUserId(), new ApiCallback<User>() {
                                @Override
                                public void onCompleted(User user) {

                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                }
                            });
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * A null agent or a null item list shows an error and sends nothing. Otherwise, progress lasts
     * until the manager answers, and failures open the upload error dialog.
     */
    @Override
    public void startShareAgentFiles(XeAgent agent, Entry items) {
        if (agent == null || items == null)
        {
            if (view != null) {
                view.showError("Share Agent Files Failed!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareAgentFiles(agent, items, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                    view.showUploadFileErrorDialog(sessionError.getErrorCode(), sessionError.getErrorMessage());
                }
            }
        });
    }

    /**
     * A null or empty list is rejected with an error. On failure, error code 775 shows only the
     * convert-failed notice, and every other code shows the upload error dialog.
     */
    @Override
    public void startShareBinderFiles(String ownerOrgId, List<BinderFile> fileIds) {

        if (fileIds == null || fileIds.size() == 0)
        {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareBinderFiles(ownerOrgId, fileIds, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                    if (sessionError.getErrorCode() == 775) {
                        view.showFileConvertFailed();
                    }
                    else {
                        view.showUploadFileErrorDialog(sessionError.getErrorCode(), sessionError.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Only the title is checked. The URL is passed on as given, even when empty.
     */
    @Override
    public void startShareWebNote(String webnoteTitle, String url) {
        if (android.text.TextUtils.isEmpty(webnoteTitle)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareWebNote(webnoteTitle, url, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * An empty URL is rejected. The snapshot path is passed on unchecked.
     */
    @Override
    public void startShareUrlFile(String url, String snapshotPath) {
        if (android.text.TextUtils.isEmpty(url)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareUrlFile(url, snapshotPath, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Only a null bitmap info is rejected. Its path, output size, thumbnail and tags are passed to
     * the manager as they are.
     */
    @Override
    public void startShareGeoLocation(final ImageProcessor.BitmapInfo bitmapInfo, String title) {
        if (bitmapInfo == null) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInst().startShareGeoLocation(bitmapInfo.path, title, bitmapInfo.outWidth, bitmapInfo.outHeight, bitmapInfo.thumbnailPath, bitmapInfo.tags, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Does nothing outside a meet or for a null page. Desktop pages are snapped from the live
     * monitor bitmap. All other pages are passed to the view so it can copy the page itself.
     */
    @Override
    public void startSnap(EntityBase page) {
        if (LiveMeetManager.getInst().isMeetInProgress() == false) {
            return;
        }
        if (page == null) {
            return;
        }

        boolean isDesktopPage = false;
        if (page instanceof BinderPage) {
            // page type 80 is snapped from the monitor bitmap
            isDesktopPage = ((BinderPage) page).getType() == 80;
        }
        if (isDesktopPage == true) {
            final Bitmap bitmap = LiveMeetManager.getInst().getMonitorBitmap();
            // A recycled or missing bitmap silently skips the snapshot. Otherwise it is saved as a
            // JPEG at quality 100 in the temp folder, a thumbnail is made from that file, and both
            // paths go to the view.
            if (bitmap != null && !bitmap.isRecycled()) {
                final String filePath = ImageUtil.saveAsJPEG(bitmap, ApplicationDelegate.getTempFolder(), 100);
                final String thumbPath = ImageUtil.createThumbnailImage(ApplicationDelegate.getTempFolder(), filePath);
                if (view != null) {
                    view.copyCurrentScreenTo(filePath, thumbPath);
                }
            }
        } else {
            if (view != null) {
                view.copyCurrentPageTo(page);
            }
        }
    }

    /**
     * This user counts as being in audio when either the VoIP status or the dial-in status is
     * anything other than None. Without a roster, the result is false.
     */
    @Override
    public boolean isInAudio() {
        boolean isInCall = false;

        Participant participant = LiveMeetManager.getInst().getMyRoster();
        if (participant != null) {
            if (participant.getVoipStatus() != Participant.VoipStatus.None ||
                    participant.getCallInStatus() != Participant.CallInStatus.None) {
                isInCall = true;
            }
        }

        return isInCall;
    }

    @Override
    public boolean isSessionInfoReady() {
        return LiveMeetManager.getInst().isAudioConfReady();
    }

    @Override
    public void lockMeet() {
        LiveMeetManager.getInst().lockMeet(new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                // No need to call back to view here, client will recieve event
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "Lock Meet(), code={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void unLockMeet() {
        LiveMeetManager.getInst().unlockMeet(new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                // No need to call back to view here, client will recieve event
                Log.i(TAG, "unlock meet success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "unLock Meet(), code={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public boolean isMeetLocked() {
        return LiveMeetManager.getInst().isMeetLocked();
    }

    /**
     * Returns without inviting when the list is null or when the limit check returns true.
     * Example: 3 contacts plus 2 joined participants who are not host passes 5 to the check. On
     * success the view is told, and an active call session switches to a meet so the invitees can
     * join.
     */
    @Override
    public void inviteToMeet(List<ContactInfo> users) {
        if (users == null) {
            return;
        }

        if (UserCapUtil.checkSessionUsersLimitation(isHost(), users.size() + countJoinedParticipants(false))) {
            return;
        }

        for (ContactInfo user : users) {
            if (!android.text.TextUtils.isEmpty(user.getUniqueId())) {
                invitedUniqueIds.add(user.getUniqueId());
            }
        }

        final InviteesVO inviteesVO = buildInvitees(users);
        final String message = ApplicationDelegate.getString(R.string.Please_join_my_Meet_, LiveMeetManager.getInst().getMeetUrl());
        LiveMeetManager.getInst().invite(inviteesVO, message, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.onInviteDone();
                }
                if (callSession != null) {
                    callSession.switchToMeet();
                }
            }

            @Override
            public void onFailed(SessionError sessionError) {
                UserCapUtil.checkMeetLimitationErrorCode(sessionError.getErrorCode());
                if (view != null) {
                    view.onInviteFailed(sessionError.getErrorCode(), sessionError.getErrorMessage());
                }
            }
        });
    }

    /**
     * Counts the participants in the call session's meet session, whatever their state. Without a
     * call session or meet session the count is 0.
     */
    private int countMeetParticipants() {
        int meetParticipants = 0;
        CallSession session = callSession;
        if (session != null) {
            MeetSession meetSession = session.getMeetSession();
            if (meetSession != null) {
                List<?> participants = meetSession.getParticipants();
                if (participants != null) {
                    meetParticipants = participants.size();
                }
            }
        }

        return meetParticipants;
    }

    /**
     * Counts only SessionRoster participants in JOINED state, and can skip the host. Example: host
     * joined, two others joined, one waiting gives 3 with the host and 2 without.
     */
    private int countJoinedParticipants(boolean includeHost) {
        int meetParticipants = 0;
        List<Participant> allParticipants = LiveMeetManager.getInst().getAllParticipants();
        if (allParticipants != null) {
            for (Participant user : allParticipants) {
                if (user instanceof SessionRoster) {
                    if (!includeHost && ((SessionRoster) user).isHost()) {
                        continue;
                    }

                    if (((SessionRoster) user).getInvitedState() == SessionRoster.InviteState.JOINED) {
                        meetParticipants++;
                    }
                }
            }
        }

        return meetParticipants;
    }

    /**
     * The hang-up result is only logged. The view learns of the end through the call state events.
     */
    @Override
    public void endCall() {
        Log.i(TAG, "endCall: begin");
        if (callSession != null) {
            callSession.hangup(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    Log.i(TAG, "onCompleted: result={}", result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }
        Log.i(TAG, "endCall: end");
    }

    /**
     * Only the first character is sent. Example: "12#" sends just '1'. Empty codes and missing
     * sessions are ignored.
     */
    @Override
    public void sendDtmfCode(String code) {
        if (callSession != null && !StringUtils.isEmpty(code)) {
            callSession.sendDtmfCode(code.charAt(0));
        }
    }

    /**
     * Each contact goes into exactly one list, chosen in order: user id if its object is a
     * UserObject, team id if it is a UserTeam, otherwise its email if that is non-empty. Contacts
     * with none of these are dropped. The lists are attached before filling and filled in place. A
     * null input returns an object with no lists set.
     */
    private InviteesVO buildInvitees(List<ContactInfo> users) {
        InviteesVO inviteesVO = new InviteesVO();
        if (users == null) {
            return inviteesVO;
        }

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();

        inviteesVO.setEmails(emails);
        inviteesVO.setUserIds(userIds);
        inviteesVO.setTeamIds(teamIds);

        for (ContactInfo user : users) {
            Object userObject = user.getUserObject();
            if (userObject instanceof UserObject) {
                userIds.add(((UserObject) userObject).getUserId());
            } else if (userObject instanceof UserTeam) {
                teamIds.add(((UserTeam) userObject).getTeamId());

            } else if (!StringUtils.isEmpty(user.getEmail())){
                emails.add(user.getEmail());
            }
        }

        return inviteesVO;
    }

    /**
     * Opens an element subscription for the page, and its callback stores each delivered list in
     * the shared reference. The method returns whatever the reference holds when it returns, so
     * the result comes from whichever subscription last delivered.
     */
    @Override
    public List<BinderPageElement> getPageElements(BinderPage page) {
        final PageProfileInteractor pageProfileInteractor = new PageProfileInteractorImpl();
        pageProfileInteractor.init(page, null);
        pageProfileInteractor.subscribeElements(new Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> object) {
                pageElements.set(object);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMsg);
            }
        });
        return pageElements.get();
    }

    /**
     * True only when the user has a personal room, is host, and the room's session key equals the
     * current meet id.
     */
    @Override
    public boolean isAllowDeny() {
        if(MyProfileInteractorImpl.getInstance().getPersonalRoom() != null && isHost() && MyProfileInteractorImpl.getInstance().getPersonalRoom().getSessionKey().equals(LiveMeetManager.getInst().getMeetId())) {
            return true;
        } else {
            return false;
        }
    }
}
