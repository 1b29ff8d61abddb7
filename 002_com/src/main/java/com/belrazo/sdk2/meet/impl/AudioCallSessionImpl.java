/*
 * Runs a one-to-one audio call on top of a meet session and keeps a call state that listeners see
 * through onCallStateChanged. The constructor registers on the meet bus and loads the meet's
 * binder through an interactor. On the host side it also starts the call and invites the peer,
 * first to the binder and then to the meet. After that, binder callbacks, roster bus events, timer
 * ticks, reconnects and hangup move the state, for example from CONNECTING to CONNECTED,
 * NO_ANSWER, DECLINED or CANCELED. If a third person joins or is invited, the call is tagged as a
 * meet and listeners are told a meet started. onSessionEnded reports the final state, and release
 * unregisters from the bus and drops the interactor.
 */
package com.belrazo.sdk2.meet.impl;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.AbsCallSession;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioCallSessionImpl extends AbsCallSession {
    private static final String LOG_TAG = "AudioCallSessionImpl";
    /**
     * Fallback peer used by getPeer only when the base class has no peer of its own.
     */
    private final User peer;
    private final Meet meet;
    /**
     * Not final because cleanupInteractor sets it to null, so every later use must check for null.
     */
    private BinderInteractor binderInteractor;
    private final UserBinder userBinder;
    /**
     * Stays null on the host side until an event sets it, and is null again after release.
     */
    private CallState callState;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this session, so
     * onTimerTick's check runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Makes sure the bus unregister happens at most once, even if release runs more than once.
     */
    private boolean busRegistered;

    public AudioCallSessionImpl(User peer, Meet meet, MeetSession meetSession) {
        super(meetSession);

        this.peer = peer;
        this.meet = meet;
        // Registration is what delivers MeetRosterEvent and MeetSelfEvent to the two
        // onSubscribeEvent methods; release undoes it.
        MxMeetBusProvider.register(this);
        busRegistered = true;

        // The cast means meet must be a MeetImpl, or the constructor throws ClassCastException.
        userBinder = ((MeetImpl)meet).getUserBinder();
        binderInteractor = new BinderInteractorImpl();
        // Only load success, up-to-date and member deletion act; the other callbacks are left
        // empty on purpose.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean bLoadingMore) {
                // A peer may already be in audio by the time the binder loads, so the state is
                // checked right away.
                checkPeerJoined();
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String message) {

            }

            @Override
            public void onBinderLoadError(int errorCode, String message) {

            }

            @Override
            public void onBinderUpToDate() {
                checkPeerJoined();
            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String message) {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {

            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {

            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {
                // Only the host ends the call here. It calls the base hangup directly, so the
                // override below does not replace DECLINED with CANCELED.
                if (LiveMeetManager.getInst().isHost()) {
                    if ((countJoinedParticipants() < MAX_PARTICIPANT_COUNT) && (isInCall())) {
                        callState = CallState.DECLINED;
                        if (eventListener != null) {
                            eventListener.onCallStateChanged(callState);
                        }
                        AudioCallSessionImpl.super.hangup(null);
                    }
                }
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
            public void onBinderMemberTyping(BinderMember itemID, long memID) {

            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

            }
        }, null);
        binderInteractor.load(userBinder, null);
        // Only the host invites, and only when the binder has no scheduled start time. A non-host
        // joins an existing call, so it starts as CONNECTED without notifying anyone.
        if (LiveMeetManager.getInst().isHost()) {
            onCallStarted();
            if ((userBinder != null) && (userBinder.getScheduledStartTime() == 0)) {
                // Only host need send a binder invitation
                sendBinderInvitation(peer);
            }
        } else {
            callState = CallState.CONNECTED;
        }

    }

    /**
     * Sends the invitation to the binder and then, whether it succeeds or fails, to the meet, so a
     * failed binder invite does not block the meet invite. The cast requires user to be a
     * UserImpl.
     */
    private void sendBinderInvitation(final User user) {
        Log.d(LOG_TAG, "sendBinderInvitation: peer={}", user);
        if (binderInteractor == null) {
            Log.w(LOG_TAG, "sendBinderInvitation: no interactor!");
            return;
        }
        if (user == null) {
            Log.w(LOG_TAG, "sendBinderInvitation: no peer info");
            return;
        }

        UserObject peerInfo = ((UserImpl) user).getUserObject();
        // The peer gets exactly one identifier, picked in this order: user id, then email, then
        // unique id if the peer is in the current user's org, then an external group map. For
        // example, with an empty user id and email "a@b", emails becomes that one-item list and
        // userIds stays null.
        List<String> userIds = null;
        List<String> emails = null;
        List<Map<String, Object>> inviteGroups = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();
        if (!StringUtils.isEmpty(peerInfo.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(peerInfo.getUserId());
        } else if (!StringUtils.isEmpty(peerInfo.getEmail())) {
            emails = new ArrayList<>();
            emails.add(peerInfo.getEmail());
        } else if (com.belrazo.binder.ui.util.StringUtils.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getOrgId(), user.getOrgId())) {
            uniqueIds.add(user.getUniqueId());
        } else {
            Map<String, Object> extUserMap = new HashMap<>();
            extUserMap.put("org_id", user.getOrgId());
            List<String> uids = new ArrayList<>();
            uids.add(user.getUniqueId());
            extUserMap.put("unique_ids", uids);
            inviteGroups.add(extUserMap);
        }

        // The constants and flags go to sendInvite as they are; only the chosen identifier list
        // differs from call to call.
        binderInteractor.sendInvite(emails, userIds, uniqueIds,
                null, inviteGroups, 200,
                null, true, false, true, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.d(LOG_TAG, "sendBinderInvitation: onCompleted");
                        sendMeetInvitation(user);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(LOG_TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, errorMsg);
                        sendMeetInvitation(user);
                    }
                });
    }

    /**
     * Uses the same identifier order as sendBinderInvitation, except that an external peer goes
     * into a map from org id to unique ids. The result is only logged.
     */
    private void sendMeetInvitation(final User user) {
        Log.d(LOG_TAG, "sendMeetInvitation: peer={}", user);
        if (user == null) {
            Log.w(LOG_TAG, "sendMeetInvitation: no peer info");
            return;
        }

        UserObject peerInfo = ((UserImpl) user).getUserObject();
        List<String> userIds = null;
        List<String> emails = null;
        Map<String, List<String>> extUserIds = new HashMap<>();
        List<String> uniqueIds = new ArrayList<>();
        if (!StringUtils.isEmpty(peerInfo.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(peerInfo.getUserId());
        } else if (!StringUtils.isEmpty(peerInfo.getEmail())) {
            emails = new ArrayList<>();
            emails.add(peerInfo.getEmail());
        } else if (com.belrazo.binder.ui.util.StringUtils.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getOrgId(), user.getOrgId())) {
            uniqueIds.add(user.getUniqueId());
        } else {
            List<String> uids = new ArrayList<>();
            uids.add(user.getUniqueId());
            extUserIds.put(user.getOrgId(), uids);
        }
        LiveMeetManager.getInst().invite(emails, userIds, uniqueIds, null, extUserIds, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(LOG_TAG, "sendMeetInvitation: completed");
            }

            @Override
            public void onFailed(SessionError sessionError) {
                Log.e(LOG_TAG, "sendMeetInvitation: error={}", sessionError);
            }
        });

    }

    /**
     * Sets CONNECTED when the other participant is already in the VoIP or telephony channel;
     * otherwise the state stays as it was. Each participant must be a MeetParticipantImpl.
     */
    private void checkPeerJoined() {
        if (meetSession == null) {
            Log.w(LOG_TAG, "checkPeerJoined: no meet session");
            return;
        }
        List<?> participants = meetSession.getParticipants();
        if (participants == null) {
            return;
        }

        // Only the first other participant with a roster is checked
        for (Object participant : participants) {
            SessionRoster sessionRoster = ((MeetParticipantImpl) participant).getSessionRoster();
            if (sessionRoster != null && !sessionRoster.isMyself()) {
                boolean isVoipJoined = sessionRoster.isInVoipChannel();
                boolean isTelJoined = sessionRoster.isInTelephonyChannel();
                Log.i(LOG_TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);
                if (isVoipJoined || isTelJoined) {

                    callState = CallState.CONNECTED;

                    if (eventListener != null) {
                        eventListener.onCallStateChanged(callState);
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes the unique tag "API_MXCallFlag" with the value "false" on the binder. The interactor
     * is released only on success, so after an error it stays alive. Once the interactor has been
     * cleaned up, this does nothing.
     */
    private void flagCallAsMeet() {
        if (binderInteractor != null) {
            Map<String, String> tmpTag = new HashMap<String, String>();
            tmpTag.put("API_MXCallFlag", Boolean.FALSE.toString());
            binderInteractor.createUniqueTags(tmpTag, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(LOG_TAG, "switchToMeet: completed");
                    cleanupInteractor();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Idempotent: a second call finds null and returns.
     */
    private void cleanupInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

    }

    @Override
    public void sendDtmfCode(char code) {
        // Always throws, so callers must not send DTMF on this session type.
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    protected void onTimerTick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Fewer than two joined while the call is still live means the peer never
                // answered. The base hangup is used so the override cannot overwrite NO_ANSWER
                // with CANCELED.
                if ((countJoinedParticipants() < MAX_PARTICIPANT_COUNT) && (isInCall())) {
                    callState = CallState.NO_ANSWER;
                    if (eventListener != null) {
                        eventListener.onCallStateChanged(callState);
                    }
                    AudioCallSessionImpl.super.hangup(null);
                }
            }
        });
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    @Override
    public User getPeer() {
        // The base class's peer takes priority over the one passed to the constructor.
        User peerObj = super.getPeer();
        if (peerObj == null) {
            peerObj = peer;
        }
        return peerObj;
    }

    @Override
    public void onSessionEnded() {
        Log.i(LOG_TAG, "onSessionEnded: mCallState={}", callState);
        // Only a live or unset state becomes ENDED. DECLINED, CANCELED and NO_ANSWER are kept as
        // the reason the call ended.
        if (callState == null || callState == CallState.CONNECTED
                || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }

        if (eventListener != null) {
            // NO_ANSWER was already reported by onTimerTick, so it is not sent twice; any other
            // final state is reported before onCallSessionEnded.
            if (callState != CallState.NO_ANSWER) {
                eventListener.onCallStateChanged(callState);
            }

            eventListener.onCallSessionEnded(this);
        }
        // Runs after the listeners, so they still see the state before release sets it to null.
        release();
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent event) {
        switch (event.getId()) {
            // This is the case whose log says onUserRosterEnter.
            case 1025:
                int joinedUserCount = countJoinedParticipants();
                Log.d(LOG_TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", joinedUserCount, event.roster);
                // CONNECTING needs another user, other than myself, who has JOINED, and exactly
                // two joined participants. For example, host plus peer gives a count of 2.
                if (eventListener != null && (!event.roster.isMyself() && event.roster.getInvitedState() == SessionRoster.InviteState.JOINED &&
                        joinedUserCount == MAX_PARTICIPANT_COUNT) &&
                        !TextUtils.equals(event.roster.getUserId(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    callState = CallState.CONNECTING;
                    eventListener.onCallStateChanged(callState);
                }

                boolean foundWaitInvited = !event.roster.isMyself() && (event.roster.getInvitedState()
                        == SessionRoster.InviteState.WAIT_FOR_RESPONSE);
                // Either condition turns the call into a meet. For example, two joined plus a
                // third invited who has not yet answered gives countParticipants 3, which is more
                // than 2. This happens even when no listener is set.
                if ((joinedUserCount > MAX_PARTICIPANT_COUNT) ||
                        (foundWaitInvited && countParticipants() > MAX_PARTICIPANT_COUNT)) {
                    flagCallAsMeet();

                    notifyMeetStarted();

                }
                break;
            case 1026:
                final SessionRoster roster = event.roster;
                boolean isVoipJoined = roster.isInVoipChannel();
                boolean isTelJoined = roster.isInTelephonyChannel();
                if (eventListener != null) {
                    // Moves only from CONNECTING to CONNECTED, once another user's roster shows
                    // VoIP or telephony. With no listener set, the state stays CONNECTING.
                    if (!roster.isMyself() &&
                            callState == CallState.CONNECTING && (isVoipJoined || isTelJoined) &&
                            !TextUtils.equals(roster.getUserId(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                        Log.d(LOG_TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}",
                                isVoipJoined, isTelJoined, callState, roster);
                        callState = CallState.CONNECTED;
                        eventListener.onCallStateChanged(callState);
                    }

                }
                break;
            case 1027:
                // The base class decides whether the meet ends when this side is left alone.
                endMeetIfAlone();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetSelfEvent event) {
        // Self events are handled entirely by the base class.
        onSubscribeMeetEvent(event);
    }

    @Override
    public void onEvent(MeetSession.ReconnectState reconnectState) {
        super.onEvent(reconnectState);
        // After a reconnect, the peer may already be in audio, so the state is checked again just
        // as after a binder load.
        if (reconnectState == MeetSession.ReconnectState.RECONNECTED) {
            checkPeerJoined();
        }
    }

    @Override
    public void hangup(com.belrazo.sdk.common.ApiCallback<String> callback) {
        // Only a host hanging up before the peer joined reports CANCELED. In every other case the
        // state is left for onSessionEnded to settle.
        if (LiveMeetManager.getInst().isHost()) {
            if (countJoinedParticipants() < MAX_PARTICIPANT_COUNT) {
                callState = CallState.CANCELED;
                if (eventListener != null) {
                    eventListener.onCallStateChanged(callState);
                }
            }
        }
        super.hangup(callback);
    }

    @Override
    protected void notifyMeetStarted() {
        super.notifyMeetStarted();
        // Once the call is a meet, the interactor is dropped, so later invitation or tagging calls
        // return without doing anything.
        cleanupInteractor();
    }

    @Override
    public void switchToMeet() {
        super.switchToMeet();
        // Tags the binder after the base switch; the interactor is released once the tag succeeds.
        flagCallAsMeet();
    }

    @Override
    protected void release() {
        super.release();
        // Cleared after the base release, so getCallState returns null from now on.
        callState = null;

        cleanupInteractor();
        if (busRegistered) {
            MxMeetBusProvider.unregister(this);
            busRegistered = false;
        }
    }
}
