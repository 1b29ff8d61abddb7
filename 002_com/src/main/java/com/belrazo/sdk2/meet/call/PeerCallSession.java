/*
 * Runs a one-to-one call on top of a meet session, tracks its call state and reports each change
 * to callListener. The constructor subscribes to the meet event bus. On the host side it then
 * loads the meet's binder and invites the peer, first to the binder and then to the meet; on the
 * other side the state starts as CONNECTED. Roster events and reconnects move the state to
 * CONNECTING and then CONNECTED. A decline, a no-answer timeout or a cancel while fewer than two
 * have joined sets a closing state and cancels the session. onCleanup must run to undo the bus
 * registration made here.
 */
package com.belrazo.sdk2.meet.call;

import android.os.Handler;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.BaseCallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances of this class manage a call to a single peer.
 */
public class PeerCallSession extends BaseCallSession {
    private static final String TAG = PeerCallSession.class.getSimpleName();

    /**
     * Binder taken from the meet when the session is built; only the host loads it, invites the
     * peer to it and later rewrites its call-flag tag.
     */
    private final UserBinder binder;
    private final User peer;
    private final Meet meet;

    /**
     * Set only on the host and nulled by cleanupInteractor, so every use checks it for null first.
     */
    private BinderInteractor binderInteractor;
    /**
     * Guards the bus unregister, so repeated onCleanup calls unregister at most once.
     */
    private boolean registered;

    /**
     * Bound to the looper of the thread that builds this session, which is where onNoAnswerTimeout
     * runs its check.
     */
    private Handler handler = new Handler();
    /**
     * Null after onCleanup; onSessionEnded treats null the same as a live state and turns it into
     * ENDED.
     */
    private CallState callState;

    public PeerCallSession(User peer, Meet meet, MeetSession session) {
        super(session);
        this.peer = peer;
        this.meet = meet;
        // From here until onCleanup, the bus can deliver roster events to onSubscribeEvent, even
        // while the constructor is still running.
        MxMeetBusProvider.register(this);
        registered = true;

        // The cast assumes the meet is a MeetImpl.
        binder = ((MeetImpl)meet).getUserBinder();
        if (LiveMeetManager.getInst().isHost()) {
            // as host, we send out the binder invitation for the call first.
            binderInteractor = new BinderInteractorImpl();
            binderInteractor.init(new BinderInteractor.OnBinderCallback() {
                public void onBinderLoadSuccess(boolean dataChanged) {

                }

                public void onBinderLoadFailed(int errorCode, String errorMessage) {

                }

                public void onBinderLoadError(int errorCode, String errorMessage) {

                }

                public void onBinderUpToDate() {

                }

                public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

                }

                public void onBinderMembersCreated(List<BinderMember> members) {

                }

                public void onBinderMembersUpdated(List<BinderMember> members) {

                }

                // On the host, a member leaving the binder while the call rings and fewer than two
                // have joined counts as a decline. For example, if the joined count is 1 (only the
                // host), the state becomes DECLINED.
                public void onBinderMembersDeleted(List<BinderMember> members) {
                    if (LiveMeetManager.getInst().isHost()) {
                        int joinedCount = getJoinedCount();
                        if (joinedCount < 2) {
                            // only myself
                            // cancel the call if peer declined.
                            if (isCallRinging()) {
                                callState = CallState.DECLINED;
                                if (callListener != null) {
                                    callListener.onCallStateChanged(callState);
                                }
                                // call regular cancel for meet session
                                PeerCallSession.super.cancel(null);
                            }
                        }
                    }
                }

                public void onBinderThumbnailUpdated() {

                }

                public void onBinderUpdated() {

                }

                public void onBinderDeleted() {

                }

                public void onBinderMemberTyping(BinderMember member, long typingEventTime) {

                }

                public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

                }
            }, null);
            // The binder is loaded before the invitation below uses the same interactor.
            binderInteractor.load(binder, null);
            setupCallState();
            // Starts the invitation chain; the meet invitation is sent from inside the binder
            // invitation's callback.
            sendBinderInvitation(peer);
        } else {
            // A non-host enters the call as CONNECTED with no roster check.
            callState = CallState.CONNECTED;
        }
    }

    /**
     * Tag key that switchToMeet sets to "false" on the binder.
     */
    private static final String TAG_CALL_FLAG = "API_MXCallFlag";

    /**
     * Sends one invitation, by user id when there is one and by email otherwise. If both are
     * empty, both lists stay null and sendInvite is still called.
     */
    private void sendBinderInvitation(final User peer) {
        Log.i(TAG, "sendBinderInvitation: peer={}", peer);
        if (binderInteractor == null) {
            Log.w(TAG, "sendBinderInvitation: no interactor!");
            return;
        }
        if (peer == null) {
            Log.w(TAG, "sendBinderInvitation: no peer info");
            return;
        }
        UserObject peerUser = ((UserImpl)peer).getUserObject();
        List<String> emails = null;
        List<String> ids = null;
        if (!StringUtils.isEmpty(peerUser.getUserId())) {
            ids = new ArrayList<>();
            ids.add(peerUser.getUserId());
        } else if (!StringUtils.isEmpty(peerUser.getEmail())) {
            emails = new ArrayList<>();
            emails.add(peerUser.getEmail());
        }

        // the meet invitation follows whether or not the binder invitation succeeds.
        binderInteractor.sendInvite(emails, ids, null, null,
                null, 200, null,
                false, true, new Interactor.Callback<Void>() {
            public void onCompleted(Void aVoid) {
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

    /**
     * Invites the peer to the live meet using the same id-before-email choice. The result is only
     * logged, and a failure leaves the call state unchanged.
     */
    private void sendMeetInvitation(final User peer) {
        Log.i(TAG, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendMeetInvitation: no peer info");
            return;
        }
        UserObject peerUser = ((UserImpl)peer).getUserObject();
        List<String> emails = null;
        List<String> ids = null;
        if (!StringUtils.isEmpty(peerUser.getUserId())) {
            ids = new ArrayList<>();
            ids.add(peerUser.getUserId());
        } else if (!StringUtils.isEmpty(peerUser.getEmail())) {
            emails = new ArrayList<>();
            emails.add(peerUser.getEmail());
        }
        LiveMeetManager.getInst().invite(emails, ids, null, null, null, null, new com.belrazo.meetsdk.ApiCallback<Void>() {
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "sendMeetInvitation: completed");
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "sendMeetInvitation: error={}", error);
            }
        });
    }

    @Override
    public void writeAudio(char data) {
        // Any call throws, so callers must not route audio through this session.
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    @Override
    public Meet getMeet() {
        return this.meet;
    }

    @Override
    protected void onNoAnswerTimeout() {
        // Posting defers the check to the handler's thread, after the timeout callback has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int joinedCount = getJoinedCount();
                if (joinedCount < 2) {
                    // only myself
                    // cancel the call if timeout.
                    if (isCallRinging()) {
                        // The peer never joined: for example, a joined count of 1 while ringing
                        // gives NO_ANSWER, and the base cancel keeps that state from becoming
                        // CANCELED.
                        callState = CallState.NO_ANSWER;
                        if (callListener != null) {
                            callListener.onCallStateChanged(callState);
                        }
                        // call regular cancel for meet session
                        PeerCallSession.super.cancel(null);
                    }
                }
            }
        });
    }

    @Override
    public CallState getCallState() {
        return this.callState;
    }

    @Override
    public User getPeer() {
        // The peer known to the base session wins; the peer passed to the constructor is only a
        // fallback.
        User ret = super.getPeer();
        if (ret == null) {
            ret = this.peer;
        }
        return ret;
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded: mCallState={}", callState);
        // Closing states such as DECLINED, NO_ANSWER and CANCELED are kept, so after a decline the
        // listener hears DECLINED again and then onCallSessionEnded.
        if (callState == null || callState == CallState.CONNECTED || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }
        if (callListener != null) {
            callListener.onCallStateChanged(callState);
            callListener.onCallSessionEnded(this);
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent event) {
        switch (event.getId()) {
            case 1025: {
                int joinedCount = getJoinedCount();
                Log.i(TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", joinedCount, event.roster);
                // The state moves to CONNECTING only when another user has just joined and exactly
                // two have joined, for example the host and the peer.
                if (null != callListener && !event.roster.isMyself() && event.roster.getInvitedState() == SessionRoster.InviteState.JOINED
                        && joinedCount == 2) {
                    callState = CallState.CONNECTING;
                    callListener.onCallStateChanged(callState);
                }

                // more than two joined or pending users: no longer a call between two peers.
                boolean pending = !event.roster.isMyself() && event.roster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE;
                // Three joined users, or a pending invitee once more than two are pending, ends
                // the one-to-one stage; onCallStarted also releases the binder interactor.
                if (joinedCount > 2 || (pending && getPendingCount() > 2)) {
                    onCallStarted();
                }
            }
            break;
            case 1026: {
                boolean isVoipJoined = event.roster.getUpdatedType() == SessionRoster.UpdatedType.Voip && event.roster.isInVoipChannel();
                boolean isTelJoined = event.roster.getUpdatedType() == SessionRoster.UpdatedType.Telephony && event.roster.isInTelephonyChannel();
                // CONNECTED needs an earlier CONNECTING and an update for the channel the peer is
                // now in. For example, a Voip update while the peer is in Voip passes, but a
                // Telephony update while the peer is only in Voip does not.
                if (null != callListener && !event.roster.isMyself() && callState == CallState.CONNECTING && (isVoipJoined || isTelJoined)) {
                    Log.i(TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}",
                            isVoipJoined, isTelJoined, callState, event.roster);
                    callState = CallState.CONNECTED;
                    callListener.onCallStateChanged(callState);
                }
            }
            break;
            case 1027: {
                refreshParticipants();
            }
            break;
        }
    }


    @Override
    public void onEvent(MeetSession.ReconnectState state) {
        // The base class handles the reconnect first; the peer check then repairs a CONNECTING
        // state whose CONNECTED update may have been missed.
        super.onEvent(state);
        if (state == MeetSession.ReconnectState.RECONNECTED) {
            // check is peer in
            checkPeerJoined();
        }
    }

    /**
     * Looks at the first participant that has a roster and is not this user, and moves CONNECTING
     * to CONNECTED if that participant is in the voip or telephony channel.
     */
    private void checkPeerJoined() {
        if (meetSession == null) {
            Log.w(TAG, "checkPeerJoined: no meet session");
            return;
        }
        List<MeetParticipant> list = meetSession.getParticipants();
        if (list != null) {
            for (MeetParticipant participant : list) {
                SessionRoster sessionRoster = ((MeetParticipantImpl) participant).getSessionRoster();
                if (sessionRoster == null) {
                    continue;
                }
                if (sessionRoster.isMyself()) {
                    continue;
                }
                boolean isVoipJoined = sessionRoster.isInVoipChannel();
                boolean isTelJoined = sessionRoster.isInTelephonyChannel();
                Log.i(TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);
                if (null != callListener && callState == CallState.CONNECTING && (isVoipJoined || isTelJoined)) {
                    callState = CallState.CONNECTED;
                    callListener.onCallStateChanged(callState);
                }
                // Only one peer is expected, so the loop stops after checking the first one.
                break;
            }
        }
    }

    @Override
    public void cancel(ApiCallback<String> callback) {
        // Only a host with fewer than two joined reports CANCELED. Otherwise the state is left as
        // it is, and the base cancel always runs.
        if (LiveMeetManager.getInst().isHost()) {
            int joinedCount = getJoinedCount();
            if (joinedCount < 2) {
                // only myself
                // cancel the call will cause the call state as CANCELED
                callState = CallState.CANCELED;
                if (callListener != null) {
                    callListener.onCallStateChanged(callState);
                }
            }
        }

        super.cancel(callback);
    }

    @Override
    protected void onCallStarted() {
        super.onCallStarted();
        // Once the call is a started meet, this session no longer needs the binder interactor.
        cleanupInteractor();
    }

    @Override
    public void onSessionSwitch() {
        super.onSessionSwitch();
        // reset the API_MXCallFlag tag on the binder
        switchToMeet();
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        // Cleared so that a late getCallState returns null instead of a stale state.
        callState = null;
        cleanupInteractor();
        if (registered) {
            MxMeetBusProvider.unregister(this);
            registered = false;
        }
    }

    /**
     * Writes the call flag as "false" through createUniqueTags. The interactor is released only on
     * success; after an error it stays until onCallStarted or onCleanup releases it.
     */
    private void switchToMeet() {
        if (binderInteractor != null) {
            Map<String, String> tags = new HashMap<>();
            tags.put(TAG_CALL_FLAG, Boolean.FALSE.toString());
            binderInteractor.createUniqueTags(tags, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "switchToMeet: completed");
                    cleanupInteractor();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Safe to call more than once: after the first call the interactor is null and later calls do
     * nothing.
     */
    private void cleanupInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }
}
