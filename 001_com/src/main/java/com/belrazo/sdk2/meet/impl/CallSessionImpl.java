/*
 * Wraps a one-to-one call on top of a shared meet session, and decides when the call has to be
 * promoted to a full meet. The constructor registers on the meet event bus and loads the meet
 * binder. Roster, share and binder-update events then lead to notifyMeetStarted, which fires the
 * listener once, lets the host invite the peer, and drops the binder interactor and the bus
 * registration. Hangup, the idle timeout and a caller left alone each write a final status to the
 * call log through the static updateCallLog helpers, alongside the base class handling. The inCall
 * flag guards the one-way move from call to meet.
 */
package com.belrazo.sdk2.meet.impl;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk2.meet.AbstractMeetSession;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.sdk2.meet.ReconnectableCallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallUtils;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the implementation of the {@link ReconnectableCallSession} interface which
 * supports 1-1 call.
 */
public class CallSessionImpl extends AbstractMeetSession implements ReconnectableCallSession {
    private final static String logTag = CallSessionImpl.class.getSimpleName();

    /**
     * The wrapped call; when it is null, hangup, the idle timeout and endCallIfAlone skip their
     * call-log writes.
     */
    private Call call;
    private final UserCallLog callLog;
    /**
     * Loads the meet binder so that binder updates can trigger the move to a meet.
     * cleanupResources sets it to null, and after that setCallFlag, invitePeerToMeet and
     * onBinderUpdated do nothing.
     */
    private BinderInteractorImpl binderInteractor;
    private CallSessionListener listener;
    /**
     * Lets cleanupResources unregister at most once, even though it runs from notifyMeetStarted,
     * switchCall and release.
     */
    private boolean busRegistered;
    private boolean inCall;// If already switch to the Meet chat, then it will be false

    /**
     * Created in the constructor, so idle-timeout work is posted to the looper of the thread that
     * built the session.
     */
    private Handler handler;

    /**
     * init with the {@link Call} for calling
     *
     * @param call The {@link Call} for calling.
     */
    public CallSessionImpl(Call call, MeetSession2 meetSession) {
        super(meetSession);
        handler = new Handler();
        this.call = call;
        callLog = CallUtils.getCallLog(call);
        // From here on the @Subscribe methods below receive roster, share and audio events;
        // cleanupResources undoes the registration.
        MxMeetBusProvider.register(this);
        busRegistered = true;

        inCall = true;
        binderInteractor = new BinderInteractorImpl();
        // Of all the binder callbacks, only onBinderUpdated does any work; the rest are left
        // empty.
        binderInteractor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean upToDate) {
            }

            @Override
            public void onBinderLoadFailed(int code, String message) {
            }

            @Override
            public void onBinderUpToDate() {
            }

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
                if (binderInteractor != null && !screenSharing) {
                    BinderObject binder = binderInteractor.getBinder();
                    // The switch fires only when the binder is no longer marked as a call while
                    // this session still has inCall set. For example, isCall() false and inCall
                    // true gives false != true, so notifyMeetStarted runs; once inCall is false
                    // the check fails.
                    if (binder != null && !binder.isCall() && binder.isCall() != inCall) {
                        notifyMeetStarted();
                    }
                }
            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long timestamp) {

            }

            @Override
            public void onBinderLoadError(int code, String message) {
            }

            @Override
            public void onBinderUpToDateFailed(int code, String message) {
            }
        }, null);
        // Loads the binder of the current meet; its later changes arrive in onBinderUpdated above.
        binderInteractor.load(LiveMeetManager.getInst().getMeetBinderId(), null);
        // Only the host starts the inherited timer.
        if (LiveMeetManager.getInst().isHost()) {
            startTimer();
        }
    }

    @Override
    public Call getCall() {
        return call;
    }

    @Override
    public boolean isMeetActive() {
        // Stays true until notifyMeetStarted or onShareStarted moves the session to a meet; only
        // the constructor ever sets it to true.
        return inCall;
    }

    /**
     * send a dtmf code to a call.
     *
     * @param code the dtmf code to send
     */
    @Override
    public void sendDtmf(char code) {
        Log.i(logTag, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInst().sendDtmfCode(code);
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent evt) {
        int id = evt.getId();
        // Event ids 517 and 519 promote the call to a meet, unless a screen share already did so
        // through onShareStarted.
        switch (id) {
            case 517:
            case 519:
                if (!screenSharing) {
                    notifyMeetStarted();
                }
                break;
        }
    }

    // Auto screen off when calling.
    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        int id = event.getId();
        // Id 1794 turns automatic screen-off on and id 1795 turns it off; other ids are ignored.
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
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent evt) {
        final int id = evt.getId();
        switch (id) {
            case 1025: {
                int activeCount = countJoinedParticipants();
                // Switch to the meet once more than two users joined, or a third user is being invited.
                boolean pendingUserAdded = !evt.roster.isMyself() && evt.roster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE;
                // For example, with three joined participants activeCount is 3 and the meet
                // starts. With two joined and a third, non-self roster still waiting for a
                // response, pendingUserAdded is true, and a getParticipantCount() of 3 also starts
                // it.
                if (activeCount > 2 || (pendingUserAdded && getParticipantCount() > 2)) {
                    notifyMeetStarted();
                }
            }
            break;
            case 1027:
                // Id 1027 checks whether the caller is now alone, which also writes ENDED for a
                // connected call.
                endCallIfAlone();
                break;
            case 1030:
                // Id 1030 acts like the share events: it promotes the call unless a screen share
                // is already running.
                if (!screenSharing) {
                    notifyMeetStarted();
                }
                break;
        }
    }

    @Override
    protected void onIdleTimeout() {
        // The check and the call-log write are posted to the handler, so they run on the thread
        // that created the session.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returns early when the session or the call has been cleared.
                if (meetSession == null || call == null) {
                    return;
                }
                Log.w(logTag, "startTimer: timeout, the call will be auto ended");
                CallState state = call.getCallState();
                // Only a ringing or initialized call is treated as timed out.
                if (state == CallState.RINGING) {
                    // RINGING maps to NO_ANSWER and INITIALIZED maps to FAILED. Any other state,
                    // such as CONNECTED, is only logged and the call keeps running.
                    updateCallLog(call, CallState.NO_ANSWER, null);
                } else if (state == CallState.INITIALIZED) {
                    updateCallLog(call, CallState.FAILED, null);
                } else {
                    Log.w(logTag, "startTimer: {} is ignoring", state);
                }
            }
        });
    }

    @Override
    public void onReconnecting(MeetSession2 meetSession) {
        // Each reconnect callback runs the base handling first and only then notifies the call
        // listener, if one is set.
        super.onReconnecting(meetSession);
        if (listener != null) {
            listener.onCallSessionReconnecting(this);
        }
    }

    @Override
    public void onReconnected(MeetSession2 meetSession) {
        Log.i(logTag, "onReconnected");
        super.onReconnected(meetSession);
        if (listener != null) {
            listener.onCallSessionReconnected(this);
        }
    }

    @Override
    public void onReconnectFailed(MeetSession2 meetSession) {
        Log.i(logTag, "onReconnectFailed");
        super.onReconnectFailed(meetSession);
        if (listener != null) {
            listener.onCallSessionReconnectFailed(this);
        }
    }

    @Override
    public void onReconnectTimeout(MeetSession2 meetSession) {
        Log.i(logTag, "onReconnectTimeout");
        super.onReconnectTimeout(meetSession);
        if (listener != null) {
            // A reconnect timeout is reported to the listener as a reconnect failure.
            listener.onCallSessionReconnectFailed(this);
        }
    }

    @Override
    public void onSessionEnded(MeetSession2 meetSession) {
        Log.i(logTag, "onSessionEnded");
        if (listener != null) {
            listener.onCallSessionEnded(this);
        }
        // The listener is told before release runs, because release sets it to null; release also
        // drops the binder interactor and the bus registration.
        release();
    }

    /**
     * At last, if the caller is alone, then we need to notify the server.
     */
    @Override
    protected boolean endCallIfAlone() {
        // peerLeft is whatever the base class reports. Only a connected call gets ENDED written,
        // so a call that never connected leaves its log untouched here.
        boolean peerLeft = super.endCallIfAlone();
        if (peerLeft && call != null) {
            CallState state = call.getCallState();
            Log.i(logTag, "onRosterLeft: old state={}", state);
            // If this is a terminate call(the call has been connected at first)
            if (state == CallState.CONNECTED) {
                updateCallLog(call, CallState.ENDED, null);
            }
        }
        return peerLeft;
    }

    @Override
    public void hangup(@NonNull final ApiCallback<String> apiCallback) {
        Log.i(logTag, "hangup() called with listener = {}", apiCallback);
        // Without a call, nothing happens and apiCallback is never invoked.
        if (call == null) {
            Log.w(logTag, "hangup: invalid call");
            return;
        }
        hungUp = true;
        CallState state = call.getCallState();
        Log.i(logTag, "hangup: old state={}", state);
        // If this is a terminate call(the call has been connected at first)
        if (state == CallState.CONNECTED) {
            updateCallLog(call, CallState.ENDED, null);
        }

        // The host cancels a call that never connected by writing CANCELED, then goes through
        // super.hangup like a non-host. For example, a host hanging
        // up while CONNECTING writes CANCELED, while one hanging up in CONNECTED writes ENDED.
        if (LiveMeetManager.getInst().isHost()) {
            // update the call status if call is not connected yet
            if (state == CallState.INITIALIZED
                    || state == CallState.RINGING
                    || state == CallState.CONNECTING) {
                updateCallLog(call, CallState.CANCELED, null);
            }
        }
        // Every hangup with a non-null call ends in the base hangup, which receives the caller's
        // callback.
        super.hangup(apiCallback);
    }

    @Override
    public void setListener(CallSessionListener listener) {
        this.listener = listener;
    }

    /**
     * update a call with status
     *
     * @param call      call to update
     * @param newStatus the status to set
     */
    public static void updateCallLog(final Call call, CallState newStatus, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "updateCallLog: newStatus={}", newStatus);
        UserCallLog callLog = null;
        if (call != null) {
            callLog = CallUtils.getCallLog(call);
        }
        if (callLog != null && newStatus != null) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor()
                    .updateCallLog(callLog, newStatus.getValue(), callback);
        } else {
            Log.i(logTag, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * update a call with status
     *
     * @param call      call to update
     * @param newStatus the status to set
     */
    public static void updateCallLog(final Call call, CallState newStatus, String meetId, String meetBinderId, final Interactor.Callback<Void> callback) {
        Log.i(logTag, "updateCallLog: newStatus={}", newStatus);
        UserCallLog callLog = null;
        if (call != null) {
            callLog = CallUtils.getCallLog(call);
        }
        if (callLog != null && newStatus != null) {
            InteractorFactory.getInstance().makeUserCallLogsInteractor()
                    .updateCallLog(callLog, newStatus.getValue(), meetId, meetBinderId, callback);
        } else {
            Log.i(logTag, "updateCallLog: call log does not exist!");
        }
    }

    public static void notifyCallStatus(Call call, CallState newStatus) {
        // Does nothing.
    }

    /**
     * This function will check whether there is an existing private chat. If not, then start a new private chat for peer user id.
     */
    public static void retrieveOrStartPrivateChat(String peerUserId, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(peerUserId)) {
            Log.w(logTag, "checkPrivateChatExisting(), peer user id cannot be empty!");
            if (callback != null) {
                callback.onError(404, "no peer user id!");
            }
            return;
        }

        final UserBindersInteractor interactor = new UserBindersInteractorImpl();
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();

        final InviteesVO inviteesVO = new InviteesVO();
        List<String> userIds = new ArrayList<>();
        if(StringUtils.isNotEmpty(myUserId)){
            userIds.add(myUserId);
        }
        if (StringUtils.isNotEmpty(peerUserId)) {
            userIds.add(peerUserId);
        }
        inviteesVO.setUserIds(userIds);

        // check the chat with the peer user exists, if not, then create a new one
        interactor.retrieveConversations(inviteesVO, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                UserBinder userBinder = null;
                if (response != null && !response.isEmpty()) {
                    // When several conversations match, the first one is used.
                    userBinder = response.get(0);
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    interactor.startConversation(inviteesVO, new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder resultBinder) {
                            if (callback != null) {
                                callback.onCompleted(resultBinder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Errors are logged and passed on to the callback.
                            Log.e(logTag, "onError: errorCode={}, message={}", errorCode, message);
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // As with creation, a lookup error is logged and passed on to the callback.
                Log.e(logTag, "onError: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    protected void onShareStarted() {
        // Setting screenSharing stops the share, roster and binder events from calling
        // notifyMeetStarted. Clearing inCall makes any later notifyMeetStarted return early, so
        // the actual move happens only through switchCall.
        screenSharing = true;
        inCall = false;
        switchCall();
    }

    /**
     * Invites the peer user of the call to the meet.
     */
    private void invitePeerToMeet() {
        Log.i(logTag, "invitePeerToMeet");
        if (call != null) {
            String peerUserId = call.getPeerUserId();
            Log.i(logTag, "invitePeerToMeet: peerUserId={}", peerUserId);
            if (!StringUtils.isEmpty(peerUserId) && binderInteractor != null) {
                // The peer id is the only invitee; the remaining arguments are passed as given,
                // and the outcome is only logged.
                binderInteractor.sendInvite(null,
                        Arrays.asList(peerUserId),
                        null,
                        null,
                        null,
                        200,
                        null, false, true,
                        new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void v) {
                                Log.d(logTag, "invitePeerToMeet: onCompleted");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(logTag, "invitePeerToMeet: errorCode={}, message={}", errorCode, message);
                            }
                        });
            }
        }
    }

    @Override
    protected void notifyMeetStarted() {
        Log.i(logTag, "notifyMeetStarted: mIsCall={}", inCall);
        if (!inCall) {
            // Makes the listener's onMeetStarted fire at most once.
            Log.w(logTag, "notifyMeetStarted: not in call");
            return;
        }
        // While reconnecting, the switch is skipped and inCall stays true, so a later event can
        // try again.
        if (checkReconnecting()) {
            return;
        }
        // inCall is cleared before the listener runs, so an event raised from inside the listener
        // returns early.
        inCall = false;
        if (listener != null) {
            listener.onMeetStarted(this, meetSession);
        }
        if (LiveMeetManager.getInst().isHost()) {
            invitePeerToMeet();
        }
        // Stops further bus and binder events; unlike release, this keeps the listener.
        cleanupResources();
    }

    private void switchCall() {
        Log.i(logTag, "switchCall: switching");
        // Switch the call to the meet.
        LiveMeetManager.getInst().switchCallToMeet(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                Log.i(logTag, "switchCallToMeet: completed");
                // Has to run before cleanupResources, which nulls binderInteractor and would turn
                // setCallFlag into a no-op.
                setCallFlag();
                if (LiveMeetManager.getInst().isHost()) {
                    invitePeerToMeet();
                }
                cleanupResources();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    protected void release() {
        // Runs the base release, then drops the listener and does the same cleanup as the move to
        // a meet.
        super.release();
        this.listener = null;
        cleanupResources();
    }

    /**
     * Both steps are guarded, so a second call has no further effect.
     */
    private void cleanupResources() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (busRegistered) {
            MxMeetBusProvider.unregister(this);
            busRegistered = false;
        }
    }

    private void setCallFlag() {
        if (binderInteractor != null) {
            Map<String, String> tags = new HashMap<>();
            // Writes a single unique tag whose value is the string "false".
            tags.put("API_MXCallFlag", Boolean.FALSE.toString());
            binderInteractor.createUniqueTags(tags, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    Log.i(logTag, "setCallFlag: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "setCallFlag: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

}
