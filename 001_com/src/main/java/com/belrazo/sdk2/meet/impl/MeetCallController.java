/*
 * Runs a one-to-one call on top of a meet session, keeps a CallState and reports its changes to a
 * CallSessionListener. The constructor registers on the meet event bus, loads the binder through
 * an interactor and subscribes to its tags. A host then activates the meet and invites the peer,
 * first to the binder and then to the meet; a non-host starts as CONNECTED. Roster, share, chat
 * and tag events move the state forward, or turn the call into an ordinary meet once more than two
 * users take part, sharing starts or the call flag tag becomes false. releaseResources then drops
 * the interactor and the bus registration.
 */
package com.belrazo.sdk2.meet.impl;

import android.os.Handler;

import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk2.meet.AbstractMeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The control implementation for a call.
 */
public class MeetCallController extends AbstractMeetSession implements
        BinderInteractor.OnBinderTagCallback, CallSession {
    private static final String TAG = MeetCallController.class.getSimpleName();
    private final Meet meet;
    private final UserBinder userBinder;

    /**
     * Created on the constructing thread, so it binds to that thread's looper; onIdleTimeout runs
     * its check here.
     */
    private Handler handler = new Handler();

    private CallSessionListener listener;
    /**
     * A host starts with this null until roster events set it; release resets it to null.
     */
    private CallState callState;

    /**
     * releaseResources sets this to null, so every later use is guarded by a null check.
     */
    private BinderInteractor interactor;

    /**
     * True while the session is still treated as a call. Once it is cleared, by share start or by
     * onReconnected(), later onReconnected() calls return at once.
     */
    private boolean inCall = true;

    /**
     * Keeps the bus unregister to a single call, although releaseResources can be reached from
     * several paths.
     */
    private boolean registered;

    /**
     * The meet must be a MeetImpl, since it is cast to read the binder; a null peer means no
     * invitation is sent.
     */
    public MeetCallController(User peer, Meet meet, MeetSession2 session) {
        super(session);
        this.meet = meet;

        MxMeetBusProvider.register(this);
        registered = true;

        userBinder = ((MeetImpl)meet).getUserBinder();

        interactor = new BinderInteractorImpl();
        interactor.init(null, this);
        interactor.load(userBinder, null);

        interactor.subscribeTags();

        // The meet is activated before the invitation so the peer is invited into a running meet.
        if (LiveMeetManager.getInst().isHost()) {
            // activate meet first
            activate();

            // then invite peer
            sendBinderInvitation(peer);
        } else {
            callState = CallState.CONNECTED;
        }
    }

    /**
     * Stops without inviting anyone when the peer is null or its user id is empty; the peer must
     * be a UserImpl.
     */
    private void sendBinderInvitation(User peer) {
        Log.i(TAG, "sendBinderInvitation: peer={}", peer);
        if (peer == null) {
            // we don't know the peer
            Log.w(TAG, "sendBinderInvitation: no peer info");
            return;
        }
        UserObject peerUser = ((UserImpl)peer).getUserObject();

        if (StringUtils.isEmpty(peerUser.getUserId())) {
            return;
        }
        if (interactor != null) {
            // Both callbacks go on to sendMeetInvitation, so a failed binder invite still lets the
            // peer be invited to the meet.
            interactor.sendInvite(null, Arrays.asList(peerUser.getUserId()), null, null, null, 200, null, false, true, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "sendBinderInvitation: onCompleted");
                    sendMeetInvitation(peer);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, message);
                    sendMeetInvitation(peer);
                }
            });
        }
    }

    /**
     * No empty-id check here, because sendBinderInvitation has already stopped on an empty id.
     */
    private void sendMeetInvitation(User peer) {
        Log.i(TAG, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            // we don't know the peer
            Log.w(TAG, "sendMeetInvitation: no peer info");
            return;
        }
        UserObject peerUser = ((UserImpl)peer).getUserObject();

        LiveMeetManager.getInst().invite(null, Arrays.asList(peerUser.getUserId()), null, null, null, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "sendMeetInvitation: completed");
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "sendMeetInvitation: error={}", error);
            }
        });
    }

    @Override
    public boolean isMeetActive() {
        // Turns false once the call has become a meet, even though the meet session itself goes
        // on.
        return inCall;
    }

    @Override
    public void sendDtmf(char code) {
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    @Override
    public void onBinderTagsCreated(List<BinderTag> tags) {
        handleCallTagChanged(tags);
    }

    @Override
    public void onBinderTagsUpdated(List<BinderTag> tags) {
        handleCallTagChanged(tags);
    }

    /**
     * A deleted tag leaves the call mode unchanged.
     */
    @Override
    public void onBinderTagsDeleted(List<BinderTag> tags) {

    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    /**
     * If fewer than two users have joined and this is still a call, sets NO_ANSWER and hangs up.
     * It calls super.hangup2 directly, so this class's hangup2 cannot overwrite NO_ANSWER with
     * CANCELED for a host.
     */
    @Override
    protected void onIdleTimeout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int count = countJoinedParticipants();

                if (count < 2 && isMeetActive()) {
                    callState = CallState.NO_ANSWER;
                    if (listener != null) {
                        listener.onCallStateChanged(callState);
                    }
                    MeetCallController.super.hangup2(null);
                }
            }
        });
    }

    @Override
    protected void onShareStarted() {
        // Clearing inCall keeps every later onReconnected() from turning the shared session into a
        // meet a second time.
        inCall = false;
        screenSharing = true;
        stopTimer2();
    }

    /**
     * Clears the call flag tag on the binder so the call becomes a meet.
     */
    private void stopTimer2() {
        if (interactor != null) {
            Map<String, String> tags = new HashMap<>();
            tags.put("API_MXCallFlag", Boolean.FALSE.toString());
            // Only a successful tag write releases the interactor and the bus registration; on
            // error both stay held.
            interactor.createUniqueTags(tags, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "switchToMeet: completed");
                    releaseResources();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * A null listener releases the whole session. A non-null listener set while three or more
     * users are joined turns the call into a meet at once, so the new listener still gets
     * onMeetStarted.
     */
    @Override
    public void setCallListener(CallSessionListener listener) {
        this.listener = listener;

        if (this.listener == null) {
            release();
        } else {
            int count = countJoinedParticipants();

            if (count > 2) {
                onReconnected();
            }
        }
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    /**
     * Returns the first participant whose roster is not the local user, wrapped as a UserImpl.
     * Participants without a roster are skipped, and null is returned if no one else is present.
     */
    @Override
    public User getUser() {
        List<MeetParticipant> participants = meetSession.getParticipants2();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                SessionRoster roster = ((MeetParticipantImpl)p).getSessionRoster();
                if (roster == null) {
                    continue;
                }
                if (!roster.isMyself()) {
                    return new UserImpl(roster);
                }
            }
        }

        return null;
    }

    /**
     * Sets ENDED only from null, CONNECTED or CONNECTING, so a NO_ANSWER or CANCELED already set
     * is kept. It then reports the state and the end of the session.
     */
    @Override
    public void onMeetStarted2(MeetSession2 meetSession) {
        Log.i(TAG, "onSessionEnded: mCallState={}", callState);
        if (callState == null || callState == CallState.CONNECTED || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }
        if (listener != null) {
            listener.onCallStateChanged(callState);
            listener.onCallSessionEnded(this);
        }
    }

    /**
     * Event id 2058 turns the call into a meet unless screen sharing is on.
     */
    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetChatEvent evt) {
        int id = evt.getId();
        switch (id) {
            case 2058:
                if (!screenSharing) {
                    onReconnected();
                }
                break;
        }

    }

    /**
     * Ids 1794 and 1795 turn automatic screen-off on and off.
     */
    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        int id = event.getId();
        switch (id) {
            case 1794:
                LiveMeetManager.getInst().toggleAutoScreenOff(true);
                break;
            case 1795:
                LiveMeetManager.getInst().toggleAutoScreenOff(false);
                break;

        }

    }

    /**
     * Share event ids 517 and 519 turn the call into a meet unless screen sharing is on.
     */
    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent evt) {
        int id = evt.getId();
        switch (id) {
            case 517:
            case 519:
                if (!screenSharing) {
                    onReconnected();
                }
                break;
        }

    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent evt) {
        int id = evt.getId();
        switch (id) {
            // A remote user reaching JOINED while exactly two users are joined moves the state to
            // CONNECTING.
            case 1025:
                int joinedUserCount = countJoinedParticipants();

                if (listener != null && !evt.roster.isMyself() && evt.roster.getInvitedState() == SessionRoster.InviteState.JOINED) {
                    if (joinedUserCount == 2) {
                        callState = CallState.CONNECTING;
                        listener.onCallStateChanged(callState);
                    }
                }

                // The call turns into a meet when more than two users are joined, or when a remote
                // invitee is waiting and the participant count is above two. For example, two
                // joined plus a third invited but waiting gives a count of 3, which triggers it.
                boolean newPendingUser = !evt.roster.isMyself()&& evt.roster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE;
                if (joinedUserCount > 2 || (newPendingUser && getParticipantCount() >2)) {
                    onReconnected();
                }

                break;
            case 1026:
                // Only a voip update that puts the remote user in the voip channel counts as audio
                // joined, and only this moves CONNECTING to CONNECTED.
                boolean isAudioJoined = evt.roster.getUpdatedType() == SessionRoster.UpdatedType.Voip && evt.roster.isInVoipChannel();

                if (listener != null && !evt.roster.isMyself() && callState == CallState.CONNECTING) {
                    if (isAudioJoined) {
                        callState = CallState.CONNECTED;
                        listener.onCallStateChanged(callState);
                    }
                }

                break;

            // Roster event 1027 is handled by endCallIfAlone.
            case 1027:
                endCallIfAlone();
                break;
 
            // Roster event 1030 turns the call into a meet unless screen sharing is on.
            case 1030:
                if (!screenSharing) {
                    onReconnected();
                }
                break;

        } // of switch
    }

    @Override
    public void onReconnected(MeetSession2 meetSession) {
        super.onReconnected(meetSession);
        // After the base reconnect handling, checks the peer again so that a CONNECTING call whose
        // peer is already in the voip channel becomes CONNECTED.
        checkPeerJoined();
    }

    private void checkPeerJoined() {
        if (meetSession == null) {
            Log.w(TAG, "checkPeerJoined: no meet session");
            return;
        }

        List<MeetParticipant> participants = meetSession.getParticipants2();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                SessionRoster roster = ((MeetParticipantImpl)p).getSessionRoster();
                if (roster == null) {
                    continue;
                }
                if (roster.isMyself()) {
                    continue;
                }
                boolean isAudioJoined = roster.isInVoipChannel();
                if (listener != null && callState == CallState.CONNECTING) {
                    if (isAudioJoined) {
                        callState = CallState.CONNECTED;
                        listener.onCallStateChanged(callState);
                    }
                }

                // Only the first remote participant with a roster is checked; the loop stops there
                // whether or not it was promoted.
                break;
            }
        }

    }

    /**
     * Turns the call into a meet. It returns early when the session is no longer a call or when
     * checkReconnecting reports true. Clearing inCall makes the rest run at most once.
     */
    @Override
    protected void onReconnected() {
        Log.i(TAG, "notifyMeetStarted: mIsCall={}", inCall);
        if (!inCall) {
            Log.w(TAG, "notifyMeetStarted: not in call");
            return;
        }
        if (checkReconnecting()) {
            return;
        }

        pendingReconnectTask = null;
        inCall = false;
        // The call flag tag is cleared only for binders that report isUCMeet.
        if (userBinder != null && userBinder.isUCMeet()) {
            stopTimer2();
        }
        if (listener != null) {
            listener.onMeetStarted(this, meetSession);
        }
        // stopTimer2 may also call releaseResources on success; the null and registered guards
        // make a second call do nothing.
        releaseResources();
    }

    @Override
    public void hangup2(com.belrazo.sdk.common.ApiCallback<String> apiCallback) {
        // A host who hangs up before two users have joined reports CANCELED before the base hangup
        // runs.
        if (LiveMeetManager.getInst().isHost()) {
            int count = countJoinedParticipants();
            if (count < 2) {
                callState = CallState.CANCELED;
                if (listener != null) {
                    listener.onCallStateChanged(callState);
                }
            }
        }
        super.hangup2(apiCallback);
    }

    @Override
    protected void release() {
        super.release();
        // Cleared after the base release, so getCallState returns null afterwards.
        callState = null;
        releaseResources();
    }

    private void releaseResources() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (registered) {
            MxMeetBusProvider.unregister(this);
            registered = false;
        }
    }

    private void handleCallTagChanged(List<BinderTag> tags) {
        if (tags != null) {
            for (BinderTag tag : tags) {
                if ("API_MXCallFlag".equals(tag.getName())) {
                    // Boolean.valueOf is true only for "true" in any letter case, so a null or any
                    // other value reads as false.
                    Boolean newValue = Boolean.valueOf(tag.getValue());
                    Log.i(TAG, "handleCallTagChanged: new value={}", newValue);
                    // Acts only when the flag turns false while the session is still a call and
                    // not sharing; a flag of true changes nothing.
                    if (inCall != newValue) {
                        // the call flag was cleared: switch to meet
                        if (!newValue) {
                            if (!screenSharing) {
                                onReconnected();
                            }
                        }
                    }
                    // Only the first API_MXCallFlag tag in the list is considered.
                    break;
                }
            }
        }

    }
}
