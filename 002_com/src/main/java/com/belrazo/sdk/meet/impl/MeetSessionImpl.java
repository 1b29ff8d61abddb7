/*
 * Exposes one live meet to SDK callers. It wraps the LiveMeetManager singleton and turns its bus
 * events into per-type listener callbacks. Construction registers the instance in
 * ActionListenerManager under the meet ID and subscribes it to the MxMeetBusProvider bus; cleanup
 * undoes both and clears every listener, and checkup restores the registrations. Action methods
 * forward to LiveMeetManager and translate each SessionError into the caller's ApiCallback, mostly
 * through ErrorCodeUtils. The Parcelable form carries only the binder's id and object id, and
 * unparcelling reuses a registered session when the lookup finds one.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.core.audio.MXAudioManager;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MeetSessionImpl implements MeetSession {
    /**
     * Package-visible so that the invite callback classes in this package log under the same tag.
     */
    static final String TAG = MeetSessionImpl.class.getSimpleName();
    /**
     * Reads the strings in the same order that writeToParcel writes them: the id, then the object
     * id. The rebuilt UserBinder has only those two fields set.
     */
    public static final Parcelable.Creator<MeetSession> CREATOR = new Parcelable.Creator<MeetSession>() {
        @Override // android.os.Parcelable.Creator
        public MeetSession createFromParcel(Parcel parcel) {
            String id = parcel.readString();
            String objectId = parcel.readString();
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setObjectId(objectId);
            // obtainSession returns an already registered session when one is found, so
            // unparcelling can hand back the live instance with its listeners instead of a fresh
            // one.
            return MeetSessionImpl.obtainSession(userBinder);
        }

        @Override // android.os.Parcelable.Creator
        public MeetSession[] newArray(int size) {
            return new MeetSession[size];
        }
    };
    /**
     * Each slot holds at most one listener. A setter replaces the previous listener and null
     * clears it. The bus handlers copy a slot into a local before the null check.
     */
    private EventListener<String> recordingUrlReadyListener;
    private EventListener<MeetExpiredData> meetWillExpireListener;
    private EventListener<Integer> meetExpiredListener;
    private EventListener<Void> meetEndedListener;
    private EventListener<MeetSession.VideoState> videoStateListener;
    private EventListener<MeetSession.VoIPState> voipStateListener;
    private EventListener<MeetSession.ScreenShareState> screenShareStateListener;
    private EventListener<List<User>> usersInvitedListener;
    private EventListener<MeetParticipant> participantUpdatedListener;
    private EventListener<MeetParticipant> participantLeftListener;
    private final Meet meet;
    private EventListener<MeetSession.ReconnectState> reconnectListener;
    private EventListener<MeetParticipant> participantJoinedListener;
    /**
     * Set by cleanup; checkup reads it to decide whether to register again.
     */
    private boolean cleanedUp = false;

    public MeetSessionImpl(UserBinder userBinder) {
        // The meet is built before the registry call because its ID is the registry key.
        this.meet = new MeetImpl(userBinder);
        ActionListenerManager.getInstance().putObject(this.meet.getID(), "MeetSession", this);
        // From here on, the @Subscribe handlers receive bus events until cleanup unregisters this
        // object.
        MxMeetBusProvider.register(this);
        this.cleanedUp = false;
    }

    /**
     * A null input returns null rather than an empty list. Every element must be a SessionRoster
     * because the loop casts each one, and each call wraps them in new MeetParticipantImpl
     * objects.
     */
    private List<MeetParticipant> convertToParticipants(List<Participant> participants) {
        ArrayList meetParticipants = null;
        if (participants != null) {
            meetParticipants = new ArrayList();
            for (SessionRoster sessionRoster : (List<SessionRoster>) (List) participants) {
                meetParticipants.add(new MeetParticipantImpl(sessionRoster));
            }
        }
        return meetParticipants;
    }

    /**
     * A null binder yields null. Otherwise the registry is searched by session key: a hit is
     * reused, and a miss constructs a new session, whose constructor registers it.
     */
    private static MeetSessionImpl obtainSession(UserBinder userBinder) {
        if (userBinder == null) {
            return null;
        }
        MeetSessionImpl meetSessionImpl = (MeetSessionImpl) ActionListenerManager.getInstance().getObject(userBinder.getSessionKey(), "MeetSession");
        return meetSessionImpl != null ? meetSessionImpl : new MeetSessionImpl(userBinder);
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public Meet getMeet() {
        return this.meet;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public List<MeetParticipant> getParticipants() {
        // Reads the participants from the manager singleton at call time rather than from this
        // session's meet.
        return convertToParticipants(LiveMeetManager.getInst().getAllParticipants());
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void inviteParticipants(String orgId, @NonNull List<String> uniqueIDs, @NonNull ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteParticipants() called with: orgId = {}, uniqueIDs = {}, apiCallback = {}", orgId, uniqueIDs, apiCallback);
        LiveMeetManager liveMeetManager = LiveMeetManager.getInst();
        // Two asynchronous steps: first fetch the owner cap for the current meet ID, then let
        // InviteOrgCallback check the cap and send the invite.
        InteractorFactory.getInstance().makeUserCapInteractor().fetchSessionOwnerCap(liveMeetManager.getMeetId(), new InviteOrgCallback(uniqueIDs, liveMeetManager, apiCallback, orgId));
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void inviteParticipants(List<User> users, @NonNull ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteParticipants() called with: users。size = {}, apiCallback = {}", Integer.valueOf(users.size()), apiCallback);
        LiveMeetManager liveMeetManager = LiveMeetManager.getInst();
        // Same flow as the org variant, but InviteUsersCallback groups the users by their own org
        // ids. users must be non-null because its size is read for the log line.
        InteractorFactory.getInstance().makeUserCapInteractor().fetchSessionOwnerCap(liveMeetManager.getMeetId(), new InviteUsersCallback(users, liveMeetManager, apiCallback));
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void forceEndMeet(@NonNull ApiCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        // meetId is captured before the request, so success reports the ID that was current when
        // the request was sent. Passing true is the only difference from endOrLeaveMeet.
        final String meetId = LiveMeetManager.getInst().getMeetId();
        LiveMeetManager.getInst().leaveOrEndMeet(true, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
                Log.i(MeetSessionImpl.TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetId);
                }
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "endOrLeaveMeet: onFailed() called with: error = {}", sessionError);
                if (apiCallback != null) {
                    int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(sessionError);
                    apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                }
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void endOrLeaveMeet(@NonNull ApiCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        final String meetId = LiveMeetManager.getInst().getMeetId();
        // Calls the one-argument leaveOrEndMeet; otherwise the flow matches forceEndMeet.
        LiveMeetManager.getInst().leaveOrEndMeet(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
                Log.i(MeetSessionImpl.TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (apiCallback != null) {
                    apiCallback.onCompleted(meetId);
                }
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "endOrLeaveMeet: onFailed() called with: error = {}", sessionError);
                if (apiCallback != null) {
                    int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(sessionError);
                    apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
                }
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void joinVoIP(boolean muted, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "joinVoIP() called with: status = {}, apiCallback = {}", Boolean.valueOf(muted), apiCallback);
        // The second argument is fixed at true. On failure, the SessionError code and message go
        // to apiCallback unchanged, without the ErrorCodeUtils mapping that startFileSharing
        // applies.
        LiveMeetManager.getInst().joinAudio(muted, true, new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override // com.belrazo.binder.ui.meet.LiveMeetManager.OnAudioAutoJoinCallback
            public void onAudioAutoJoinFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "joinVoIP(): onError() called with: errorCode = {}, message = {}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                apiCallback.onError(sessionError.getErrorCode(), sessionError.getErrorMessage());
            }

            @Override // com.belrazo.binder.ui.meet.LiveMeetManager.OnAudioAutoJoinCallback
            public void onAudioAutoJoined() {
                Log.i(MeetSessionImpl.TAG, "joinVoIP() called success.");
                apiCallback.onCompleted(null);
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void leaveVoIP() {
        Log.i(TAG, "leaveVoIP() called.");
        // Both callback bodies are empty, so this method reports no result or error to its caller.
        LiveMeetManager.getInst().leaveAudio(new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void startFileSharing(String filePath, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startFileSharing() called with filePath = {}, callback = {}.", filePath, apiCallback);
        // Failures are mapped through ErrorCodeUtils, so the caller receives SDK codes rather than
        // raw session codes.
        LiveMeetManager.getInst().startShareWithFile(filePath, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
                Log.i(MeetSessionImpl.TAG, "startFileSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "startFileSharing(): onError() called with: errorCode = {}, message = {}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(sessionError);
                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void startScreenSharing(@NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startScreenSharing() called with callback = {}.", apiCallback);
        // Passes null as the first argument to startScreenShare; errors are mapped to SDK codes as
        // in file sharing.
        LiveMeetManager.getInst().startScreenShare(null, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
                Log.i(MeetSessionImpl.TAG, "startScreenSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "startScreenSharing(): onError() called with: errorCode = {}, message = {}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(sessionError);
                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void startWhiteBoardSharing(String name, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startWhiteBoardSharing() called with filename = {}, callback = {}.", name, apiCallback);
        LiveMeetManager.getInst().startShareWhiteBoard(name, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
                Log.i(MeetSessionImpl.TAG, "startWhiteBoardSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "startWhiteBoardSharing(): onError() called with: errorCode = {}, message = {}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                // Passes the raw session code and message through, with no SDK code mapping.
                apiCallback.onError(sessionError.getErrorCode(), sessionError.getErrorMessage());
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void startVideo(int cameraId, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startVideo() called with cameraId = {}, callback = {}.", Integer.valueOf(cameraId), apiCallback);
        // cameraId is forwarded as given; it is not checked here.
        LiveMeetManager.getInst().startVideo(cameraId, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override // com.belrazo.meetsdk.ApiCallback
            public void onCompleted(Void result) {
                Log.i(MeetSessionImpl.TAG, "startVideo() success.");
                apiCallback.onCompleted(null);
            }

            @Override // com.belrazo.meetsdk.ApiCallback
            public void onFailed(SessionError sessionError) {
                Log.e(MeetSessionImpl.TAG, "startVideo(): onError() called with: errorCode = {}, message = {}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(sessionError);
                apiCallback.onError(sdkErrorCode, ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode));
            }
        });
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void turnOnSpeaker(boolean speakerOn) {
        Log.i(TAG, "turnOnSpeaker() called with speakerOn = {}.", Boolean.valueOf(speakerOn));
        // If the manager has no audio manager, the call does nothing and gives no error.
        final MXAudioManager audioManager = LiveMeetManager.getInst().getMXAudioManager();
        if (audioManager != null) {
            audioManager.forceSpeakerOn(speakerOn);
        }
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnReconnectEventListener(EventListener<MeetSession.ReconnectState> eventListener) {
        this.reconnectListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnRecordingUrlReadyEventListener(EventListener<String> eventListener) {
        this.recordingUrlReadyListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> eventListener) {
        this.meetWillExpireListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnMeetExpiredEventListener(EventListener<Integer> eventListener) {
        this.meetExpiredListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnMeetEndedEventListener(EventListener<Void> eventListener) {
        this.meetEndedListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnVideoStateEventListener(EventListener<MeetSession.VideoState> eventListener) {
        this.videoStateListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnVoIPStateEventListener(EventListener<MeetSession.VoIPState> eventListener) {
        this.voipStateListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnScreenShareStateEventListener(EventListener<MeetSession.ScreenShareState> eventListener) {
        this.screenShareStateListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnUsersInvitedEventListener(EventListener<List<User>> eventListener) {
        this.usersInvitedListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> eventListener) {
        this.participantUpdatedListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> eventListener) {
        this.participantJoinedListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void setOnParticipantLeftEventListener(EventListener<MeetParticipant> eventListener) {
        this.participantLeftListener = eventListener;
    }

    @Override // com.belrazo.sdk.meet.model.MeetSession
    public void cleanup() {
        setOnMeetEndedEventListener(null);
        setOnMeetExpiredEventListener(null);
        setOnMeetWillExpiredEventListener(null);
        setOnReconnectEventListener(null);
        setOnRecordingUrlReadyEventListener(null);
        setOnScreenShareStateEventListener(null);
        setOnVideoStateEventListener(null);
        setOnVoIPStateEventListener(null);
        setOnUsersInvitedEventListener(null);
        setOnParticipantUpdatedEventListener(null);
        setOnParticipantJoinedEventListener(null);
        setOnParticipantLeftEventListener(null);
        MxMeetBusProvider.unregister(this);
        ActionListenerManager.getInstance().removeObject(this.meet.getID(), "MeetSession");
        this.cleanedUp = true;
    }

    public void checkup() {
        // Acts only after cleanup has run, restoring the registry entry and the bus subscription.
        // Listeners cleared by cleanup stay null until they are set again.
        if (this.cleanedUp) {
            ActionListenerManager.getInstance().putObject(this.meet.getID(), "MeetSession", this);
            MxMeetBusProvider.register(this);
        }
    }

    /**
     * None of the bus handlers in this class invoke these four listeners; the getters let code
     * outside the class reach them.
     */
    public EventListener<String> getOnRecordingUrlReady() {
        return this.recordingUrlReadyListener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return this.meetWillExpireListener;
    }

    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return this.meetExpiredListener;
    }

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return this.usersInvitedListener;
    }

    /**
     * mute true asks to mute, false to unmute. It acts only when the caller's roster exists, is in
     * the VoIP channel, and a VoIP provider is present. Otherwise it reports error 0 with an empty
     * message.
     */
    public void mute(boolean mute, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "mute() called with mute = {}, listener = {}", Boolean.valueOf(mute), apiCallback);
        // The roster is read once, and the branches below decide from its VoIP state at this
        // moment.
        SessionRoster myRoster = LiveMeetManager.getInst().getMyRoster();
        if (myRoster == null) {
            Log.e(TAG, "mute failed with my roster null.");
            apiCallback.onError(0, "");
        } else if (!myRoster.isInVoipChannel() || LiveMeetManager.getInst().getVoipProvider() == null) {
            Log.e(TAG, "mute failed : VOIP channel {} and VOIP provider is {}.", Boolean.valueOf(myRoster.isInVoipChannel()), LiveMeetManager.getInst().getVoipProvider());
            if (apiCallback != null) {
                apiCallback.onError(0, "");
            }
        } else {
            com.belrazo.meetsdk.ApiCallback<Void> voipCallback = new com.belrazo.meetsdk.ApiCallback<Void>() {
                @Override // com.belrazo.meetsdk.ApiCallback
                public void onCompleted(Void result) {
                    Log.i(MeetSessionImpl.TAG, "mute() success.");
                    if (apiCallback != null) {
                        apiCallback.onCompleted(result);
                    }
                }

                @Override // com.belrazo.meetsdk.ApiCallback
                public void onFailed(SessionError sessionError) {
                    Log.e(MeetSessionImpl.TAG, "mute() failed with errorCode = {} and errorMessage = {}", sessionError.getErrorCode(), sessionError.getErrorMessage());
                    if (apiCallback != null) {
                        apiCallback.onError(sessionError.getErrorCode(), sessionError.getErrorMessage());
                    }
                }
            };
            // Decision table: unmuting while muted calls unmuteSelf, and muting while unmuted
            // calls muteSelf. In the other two cases the requested state already holds, so success
            // is reported at once. Example: mute=true with isVoipMuted true skips the first test,
            // then passes the second because the roster is already muted.
            if (!mute && myRoster.isVoipMuted()) {
                LiveMeetManager.getInst().getVoipProvider().unmuteSelf(voipCallback);
            } else if (!mute || myRoster.isVoipMuted()) {
                Log.i(TAG, "mute() done, already in {} status.", mute ? "mute" : "unmute");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            } else {
                LiveMeetManager.getInst().getVoipProvider().muteSelf(voipCallback);
            }
        }
    }

    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The cast always holds because the constructor assigns a MeetImpl to the final meet
        // field. The write order must stay in step with CREATOR's read order.
        parcel.writeString(((MeetImpl) this.meet).getUserBinder().getId());
        parcel.writeString(((MeetImpl) this.meet).getUserBinder().getObjectId());
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetSelfEvent meetSelfEvent) {
        // Maps meet event IDs to listeners; unlisted IDs are ignored.
        switch (meetSelfEvent.getId()) {
            case 257:
                EventListener<Void> eventListener = this.meetEndedListener;
                if (eventListener != null) {
                    eventListener.onEvent(null);
                }
                // The ended listener runs before cleanup, because cleanup nulls that slot and the
                // notification would otherwise be lost. Cleanup also unregisters this session from
                // the bus, so no later events reach it.
                cleanup();
                return;
            // IDs 263 through 266 each map to one ReconnectState, delivered to the reconnect
            // listener.
            case 263:
                EventListener<MeetSession.ReconnectState> eventListener2 = this.reconnectListener;
                if (eventListener2 != null) {
                    eventListener2.onEvent(MeetSession.ReconnectState.RECONNECT_FAILED);
                    return;
                }
                return;
            case 264:
                EventListener<MeetSession.ReconnectState> eventListener3 = this.reconnectListener;
                if (eventListener3 != null) {
                    eventListener3.onEvent(MeetSession.ReconnectState.RECONNECTED);
                    return;
                }
                return;
            case 265:
                EventListener<MeetSession.ReconnectState> eventListener4 = this.reconnectListener;
                if (eventListener4 != null) {
                    eventListener4.onEvent(MeetSession.ReconnectState.RECONNECTING);
                    return;
                }
                return;
            case 266:
                EventListener<MeetSession.ReconnectState> eventListener5 = this.reconnectListener;
                if (eventListener5 != null) {
                    eventListener5.onEvent(MeetSession.ReconnectState.RECONNECT_TIMEOUT);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent audioEvent) {
        int id = audioEvent.getId();
        // 1794 reports VoIP_JOINED and 1795 reports VoIP_LEFT; any other audio event ID is
        // ignored.
        if (id == 1794) {
            EventListener<MeetSession.VoIPState> listener = this.voipStateListener;
            if (listener != null) {
                listener.onEvent(MeetSession.VoIPState.VoIP_JOINED);
            }
        } else if (id == 1795) {
            EventListener<MeetSession.VoIPState> listener = this.voipStateListener;
            if (listener != null) {
                listener.onEvent(MeetSession.VoIPState.VoIP_LEFT);
            }
        }
    }

    @Subscribe
    public void onShareEvent(MxMeetBusProvider.MeetShareEvent meetShareEvent) {
        int id = meetShareEvent.getId();
        // 519 reports that screen sharing started and 520 that it stopped; other share event IDs
        // are ignored.
        if (id == 519) {
            EventListener<MeetSession.ScreenShareState> listener = this.screenShareStateListener;
            if (listener != null) {
                listener.onEvent(MeetSession.ScreenShareState.SCREEN_SHARE_STARTED);
            }
        } else if (id == 520) {
            EventListener<MeetSession.ScreenShareState> listener = this.screenShareStateListener;
            if (listener != null) {
                listener.onEvent(MeetSession.ScreenShareState.SCREEN_SHARE_STOPPED);
            }
        }
    }

    @Subscribe
    public void onRosterEvent(MxMeetBusProvider.MeetRosterEvent meetRosterEvent) {
        int id = meetRosterEvent.getId();
        // ID 1033 carries a video state in param1. IDs 1025 to 1027 carry a roster for the joined,
        // updated and left listeners.
        if (id != 1033) {
            switch (id) {
                case 1025:
                    SessionRoster sessionRoster = meetRosterEvent.roster;
                    // The joined listener fires only when the roster's invite state is already
                    // JOINED; other 1025 events are dropped.
                    if (sessionRoster.getInvitedState() == SessionRoster.InviteState.JOINED && this.participantJoinedListener != null) {
                        this.participantJoinedListener.onEvent(new MeetParticipantImpl(sessionRoster));
                        return;
                    }
                    return;
                case 1026:
                    EventListener<MeetParticipant> updatedListener = this.participantUpdatedListener;
                    if (updatedListener != null) {
                        updatedListener.onEvent(new MeetParticipantImpl(meetRosterEvent.roster));
                        return;
                    }
                    return;
                case 1027:
                    EventListener<MeetParticipant> leftListener = this.participantLeftListener;
                    if (leftListener != null) {
                        leftListener.onEvent(new MeetParticipantImpl(meetRosterEvent.roster));
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            EventListener<MeetSession.VideoState> videoListener = this.videoStateListener;
            if (videoListener != null) {
                // VIDEO_STARTED is reported only when param1 is Boolean.TRUE; any other value,
                // including null, gives VIDEO_STOPPED.
                videoListener.onEvent(meetRosterEvent.param1 == Boolean.TRUE ? MeetSession.VideoState.VIDEO_STARTED : MeetSession.VideoState.VIDEO_STOPPED);
            }
        }
    }
}
