/*
 * Ties a one-to-one call record to a live meet session: it holds the call, listens on the meet
 * event bus, and writes call-log state changes through the user call logs interactor. On
 * construction it registers on the bus and loads a binder interactor for the current meet binder,
 * and the host starts the call right away. Roster, timer, reconnect and hangup events then move
 * the call log between states such as RINGING, CONNECTED, ENDED, CANCELED or NO_ANSWER. The binder
 * interactor is used to clear the call flag tag and invite the peer, and is then released.
 * release() drops the listener and unregisters from the bus.
 */
package com.belrazo.sdk2.meet.impl;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.AbsCallSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallUtils;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallSessionImpl extends AbsCallSession {
    static final String TAG = "CallSessionImpl";

    /**
     * Receives end and reconnect notifications. It is null until setEventListener is called and
     * again after release, so every use is null-checked.
     */
    private CallSession.EventListener eventListener;
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that builds this
     * session, so onTimerTick's posted check runs on that thread.
     */
    private Handler handler = new Handler();
    private Call call;
    /**
     * Tracks bus registration so release unregisters at most once, even if it is called more than
     * once.
     */
    private boolean registered;
    /**
     * Set to null by releaseInteractor, after which resetCallFlag and invitePeerToMeet silently do
     * nothing.
     */
    private BinderInteractorImpl binderInteractor;

    public CallSessionImpl(Call call, MeetSession mgr) {
        super(mgr);

        this.call = call;
        CallUtils.getCallLog(this.call);
        MxMeetBusProvider.register(this);
        registered = true;
        binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(null, null);
        // Loads the interactor with the current meet's binder id, which the later invite and tag
        // calls act on.
        binderInteractor.load(LiveMeetManager.getInst().getMeetBinderId(), null);

        // Only the host starts the call here.
        if (LiveMeetManager.getInst().isHost()) {
            onCallStarted();
        }
    }

    public static void updateCallStatus(Call call, CallState newStatus, Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        UserCallLog callLog = null;
        if (null != call) {
            callLog = CallUtils.getCallLog(call);
        }
        // When the call, its log or the new state is null, nothing is sent and the callback is
        // never called, so callers must not wait on it. The two overloads below follow the same
        // rule.
        if (null != callLog && null != newStatus) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor()
                    .updateCallLog(callLog, newStatus.getValue(), callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    public static void updateCallStatus(Call call, CallState newStatus, String event, String reason, Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        UserCallLog callLog = null;
        if (null != call) {
            callLog = CallUtils.getCallLog(call);
        }
        if (null != callLog && null != newStatus) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor()
                    .updateCallLog(callLog, newStatus.getValue(), event, reason, callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * Same as updateCallStatus, but also stores the meet id and meet binder id on the call log.
     */
    public static void updateCallStatusWithMeet(Call call, CallState newStatus, String meetId, String meetBinderId, Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        UserCallLog callLog = null;
        if (null != call) {
            callLog = CallUtils.getCallLog(call);
        }
        if (null != callLog && null != newStatus) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor()
                    .updateCallLog(callLog, newStatus.getValue(), meetId, meetBinderId, callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    public static void setCallStatus(Call call, CallState newStatus) {
        // Does nothing.
    }

    public static void sendCallFeed(Call call, CallState newStatus) {
    }

    public static void checkPrivateChatExisting(User peer, boolean autoStart, Interactor.Callback<UserBinder> callback) {
        // A null peer fails fast with code 404 before any interactor is created.
        if (null == peer) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (null != callback) {
                callback.onError(404, "invalid peer user");
            }
            return;
        }
        UserBindersInteractor interactor = new UserBindersInteractorImpl();
        String myUserId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        InviteesVO vo = new InviteesVO();
        List<String> participantIds = new ArrayList<>();
        // The current user's id is added first, but it only reaches the request when the peer also
        // has a user id, because only that branch calls setUserIds.
        if (StringUtils.isNotEmpty(myUserId)) {
            participantIds.add(myUserId);
        }
        // A peer that is not a UserImpl leaves the invitees unset, and the lookup still runs with
        // them.
        if (peer instanceof UserImpl) {
            UserImpl userImpl = (UserImpl) peer;
            String peerUserId = userImpl.getUserObject().getUserId();
            if (StringUtils.isNotEmpty(peerUserId)) {
                participantIds.add(peerUserId);
                vo.setUserIds(participantIds);
            } else {
                if (StringUtils.isNotEmpty(peer.getUniqueId())) {
                    HashMap<String, List<String>> orgIds = new HashMap<>();
                    List<String> uniqueIds = new ArrayList<>();
                    uniqueIds.add(peer.getUniqueId());
                    orgIds.put(peer.getOrgId(), uniqueIds);
                    Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);
                    vo.setOrgIds(orgIds);
                } else if (StringUtils.isNotEmpty(peer.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(peer.getEmail());
                    vo.setEmails(emails);
                }
            }
        }
        // RetrieveConversationsCallback may start a new conversation with these same invitees when
        // autoStart is true and none is found.
        interactor.retrieveConversations(vo, new RetrieveConversationsCallback(callback, autoStart, interactor, vo));
    }

    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (null != this.call) {
            String peerUserId = this.call.getPeerUserId();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
            // Skipped when the peer id is empty or the interactor has already been released.
            if (!StringUtils.isEmpty(peerUserId) && null != binderInteractor) {
                // Only the peer's user id is invited. The outcome is just logged, and no caller is
                // told.
                binderInteractor.sendInvite(null, Arrays.asList(peerUserId), null, null,
                        null, 200, null, false, false, true, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                Log.d(TAG, "invitePeerToMeet: onCompleted");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, message);
                            }
                        });
            }
        }
    }

    private void switchCall() {
        Log.i(TAG, "switchCall: switching");
        // On success, resetCallFlag and invitePeerToMeet both need binderInteractor, so they are
        // started before releaseInteractor nulls it. On failure, the interactor is kept.
        LiveMeetManager.getInst().switchCallToMeet(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "switchCallToMeet: completed");
                resetCallFlag();
                if (LiveMeetManager.getInst().isHost()) {
                    invitePeerToMeet();
                }
                releaseInteractor();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Writes the API_MXCallFlag tag with the value "false" through the binder interactor and
     * releases the interactor once that succeeds. It does nothing after the interactor has been
     * released.
     */
    private void resetCallFlag() {
        if (null != binderInteractor) {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("API_MXCallFlag", Boolean.FALSE.toString());
            binderInteractor.createUniqueTags(tagMap, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "switchToMeet: completed");
                    releaseInteractor();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Safe to call repeatedly: cleanup runs once, and later calls see null.
     */
    private void releaseInteractor() {
        if (null != binderInteractor) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");
        // The listener is told before release clears it, and it receives null rather than this
        // session.
        if (null != eventListener) {
            eventListener.onCallSessionEnded(null);
        }
        release();
    }

    public Call getCall() {
        return call;
    }

    @Override
    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInst().sendDtmfCode(code);
    }

    @Override
    public CallState getCallState() {
        return null != call ? call.getCallState() : null;
    }

    @Override
    public Meet getMeet() {
        return null !=  meetSession ?  meetSession.getMeet() : null;
    }

    @Override
    public User getPeer() {
        // Falls back to the base class peer when no call is held.
        return  null != call ? call.getPeerUser() : super.getPeer();
    }

    /**
     * Meet Event Callbacks
     */

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent event) {
        event.getId();
    }

    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        final int id = event.getId();
        // 1794 turns auto screen-off on, 1795 turns it off
        switch (id) {
            case 1794:
                LiveMeetManager.getInst().toggleAutoScreenOff(true);
                break;
            case 1795:
                LiveMeetManager.getInst().toggleAutoScreenOff(false);
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetSelfEvent event) {
        onSubscribeMeetEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent event) {
        final int id = event.getId();
        // 1025: roster joined, 1027: roster left
        switch (id) {
            case 1025:
                // The call turns into a meet when more than two have joined, for example
                // joinedCount 3. It also turns into a meet when someone other than me is still
                // awaiting an invite response and the total participant count exceeds two.
                int joinedCount = countJoinedParticipants();
                boolean inviting = !event.roster.isMyself() && event.roster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE;
                if (joinedCount > 2 || (inviting && countParticipants() > 2)) {
                    // The flag is cleared before notifyMeetStarted, because that override releases
                    // the interactor and a later resetCallFlag would do nothing.
                    resetCallFlag();
                    notifyMeetStarted();
                }
                break;
            case 1027:
                // The override below also moves a CONNECTED call log to ENDED when the meet is
                // ended.
                endMeetIfAlone();
                break;
        }
    }

    @Override
    protected void onTimerTick() {
        // The timeout check is posted so it runs on the handler's thread rather than on whichever
        // thread calls onTimerTick.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != meetSession && null != call) {
                    Log.w(TAG, "startTimer: timeout, the call will be auto ended");
                    CallState state = call.getCallState();
                    // Only calls that never connected are closed: RINGING becomes NO_ANSWER and
                    // INITIALIZED becomes FAILED. Any other state is only logged.
                    if (state == CallState.RINGING) {
                        updateCallStatus(call, CallState.NO_ANSWER, null);
                    } else if (state == CallState.INITIALIZED) {
                        updateCallStatus(call, CallState.FAILED, null);
                    } else {
                        Log.w(TAG, "startTimer: {} is ignoring", state);
                    }
                }
            }
        });
    }

    @Override
    public void onEvent(MeetSession.ReconnectState state) {
        // Base handling runs first. Then RECONNECT_FAILED and RECONNECT_TIMEOUT are both reported
        // to the listener as a reconnect failure.
        super.onEvent(state);
        switch (state) {
            case RECONNECTING:
                if (null != eventListener) {
                    eventListener.onCallSessionReconnecting(this);
                }
                break;

            case RECONNECT_FAILED:
                if (null != eventListener) {
                    eventListener.onCallSessionReconnectFailed(this);
                }
                break;

            case RECONNECT_TIMEOUT:
                if (null != eventListener) {
                    eventListener.onCallSessionReconnectFailed(this);
                }
                break;

            case RECONNECTED:
                if (null != eventListener) {
                    eventListener.onCallSessionReconnected(this);
                }
                break;
        }
    }

    @Override
    protected boolean endMeetIfAlone() {
        // The call log is touched only when the base class actually ended the meet and the call
        // was CONNECTED.
        boolean ret = super.endMeetIfAlone();
        if (ret) {
            if (null != call) {
                CallState old = call.getCallState();
                Log.i(TAG, "onRosterLeft: old state={}", old);
                if (old == CallState.CONNECTED) {
                    updateCallStatus(call, CallState.ENDED, null);
                }
            }
        }
        return ret;
    }

    @Override
    public void hangup(@NonNull ApiCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        // Without a call, the listener is never invoked and super.hangup is not reached.
        if (null == call) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }

        // Marks the hangup as requested before the call-log update and super.hangup run.
        hangupRequested = true;

        CallState old = call.getCallState();
        Log.i(TAG, "hangup: old state={}", old);
        // The host updates the call log: CONNECTED becomes ENDED; INITIALIZED, RINGING or
        // CONNECTING becomes CANCELED. A non-host logs ENDED only if connected and still in the
        // call. Both then hang up through super.
        if (LiveMeetManager.getInst().isHost()) {
            if (old == CallState.CONNECTED) {
                updateCallStatus(call, CallState.ENDED, null);
            }
            if (old == CallState.INITIALIZED || old == CallState.RINGING || old == CallState.CONNECTING) {
                updateCallStatus(call, CallState.CANCELED, null);
            }
        } else {
            if (old == CallState.CONNECTED && isInCall()) {
                updateCallStatus(call, CallState.ENDED, null);
            }
        }
        // Hangup proceeds at once, because the call-log updates above pass a null callback and
        // their results are not awaited.
        super.hangup(listener);
    }

    @Override
    public void setEventListener(CallSession.EventListener listener) {
        this.eventListener = listener;
    }

    @Override
    protected void notifyMeetStarted() {
        // Base notification comes first. Then the host invites the peer, and the interactor is
        // released on every side, so later invite or flag calls do nothing.
        super.notifyMeetStarted();
        if (LiveMeetManager.getInst().isHost()) {
            invitePeerToMeet();
        }
        releaseInteractor();
    }

    @Override
    public void switchToMeet() {
        super.switchToMeet();
        switchCall();
    }

    @Override
    protected void release() {
        // Clearing eventListener stops further notifications to the old listener.
        super.release();
        eventListener = null;
        releaseInteractor();
        if (registered) {
            MxMeetBusProvider.unregister(this);
            registered = false;
        }
    }
}
