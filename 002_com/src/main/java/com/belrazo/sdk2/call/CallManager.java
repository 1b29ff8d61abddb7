/*
 * Runs phone calls on top of live meets. An outgoing PBX call starts a meet, waits for audio to
 * auto-join, queries the meet binder, creates a call log and returns a CallSession. Joining a call
 * either starts a new meet or joins the call's existing meet after marking the call CONNECTING.
 * One shared instance holds the current callSession, the single pending incomingCall and caches of
 * Call objects keyed by call id; call-log events keep these in step and pass them on to the
 * listener. setListener with a non-null listener creates and subscribes the call-log interactor,
 * and null tears that state down.
 */
package com.belrazo.sdk2.call;

import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.ContactsSearchApi;
import com.belrazo.binder.ui.call.uc.SipConfig;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.call.CallEvents;
import com.belrazo.sdk2.call.CallService;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the call-log callback so that server-side log creations and updates drive
 * incoming-call handling and session state, and implements CallService for the public call API.
 */
public class CallManager implements UserCallLogsInteractor.OnUserCallLogCallback, CallService {

    private final static String TAG = CallManager.class.getSimpleName();
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private volatile static CallManager instance = null;

    /**
     * Gets onCallsReceived for a newly ringing incoming call and onCallsUpdated for each batch of
     * updated logs. Setting it also starts or stops the call-log subscription.
     */
    private CallEvents.Listener listener;
    /**
     * Set when createCallLogForMeet or makeCallSession completes. Cleared when an update reports
     * its call finished, when canStartNewCall finds its meet no longer in progress, or by
     * setListener(null).
     */
    private CallSessionImpl callSession;
    /**
     * The one incoming call being offered. While it is non-null, handleIncomingCall ignores
     * further incoming calls. It is cleared when its log reaches a terminal state.
     */
    private Call incomingCall;
    /**
     * Caches Call objects for call type 20 by call id, so repeated create and update events for
     * one id reuse the same object.
     */
    private Map<String, Call> callsById = new HashMap<>();
    /**
     * Same kind of cache for call type 10, the type createCallLogForMeet writes for PBX meet
     * calls.
     */
    private Map<String, Call> meetCallsById = new HashMap<>();
    /**
     * Created and subscribed by setListener. createCallLogForMeet reuses it when present and
     * otherwise makes a new one just for that request.
     */
    private UserCallLogsInteractor callLogsInteractor;

    /**
     * Keyed by the callback's hashCode. A true entry marks that request as cancelled, so the next
     * asynchronous step abandons it through tryCancelCall.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two racing threads from each creating one.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Subscribes a new contacts interactor and scans the delivered contacts for one whose unique
     * id and org id both match. TextUtils.equals treats two nulls as equal, so a null orgId
     * matches only contacts whose org id is also null. The callback gets null when nothing
     * matches.
     */
    public void getContactWithUniqueId(@NonNull String uniqueId, String orgId, @NonNull final ApiCallback<User> callback) {
        Log.i(TAG, "getContactWithUniqueId() called() with uniqueId = {}, orgId = {}, callback = {}", uniqueId, orgId, callback);

        final UserContactsInteractor userContactsInteractor = InteractorFactory.getInstance().makeUserContactsInteractor();
        userContactsInteractor.init(SdkFactory.getBinderSdk(), null);
        userContactsInteractor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> response) {
                Log.i(TAG, "getContactWithUniqueId() subscribe contacts success with contact size = {}", response.size());
                User user = null;
                for (UserContact contact : response) {
                    // The first matching contact wins, and null entries in the response are
                    // skipped.
                    if (contact != null && TextUtils.equals(uniqueId, contact.getUniqueId()) && TextUtils.equals(orgId, contact.getOrgId())) {
                        user = new UserImpl(contact);
                        break;
                    }
                }
                // The one-shot subscription is released before the result is delivered.
                userContactsInteractor.cleanup();
                callback.onCompleted(user);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "getContactWithUniqueId() subscribe failed with errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Synchronous lookup through ContactsSearchApi. Returns null when no contact has this user id,
     * otherwise wraps the contact in a UserImpl.
     */
    public User getUserByUserId(@NonNull String userId) {
        UserObject contact = ContactsSearchApi.getInstance().getContactByUserId(userId);
        return contact != null ? new UserImpl(contact) : null;
    }

    public User getUserByPhoneNum(@NonNull String phoneNum) {
        UserObject contact = ContactsSearchApi.getInstance().getContactByPhoneNum(phoneNum);
        return contact != null ? new UserImpl(contact) : null;
    }

    /**
     * PhoneNumberUtils.compare matches numbers loosely, so separators such as spaces or dashes do
     * not affect the result. A null user2 gives false.
     */
    public boolean isSamePhoneNumber(@NonNull String phoneNum1, @NonNull UserObject user2) {
        return user2 != null && PhoneNumberUtils.compare(phoneNum1, user2.getPhoneNum());
    }

    /**
     * A null or empty userId returns at once without calling back. A successful lookup that yields
     * a null contact also produces no callback.
     */
    public void addContactWithUserId2(String userId, final ApiCallback<User> callback) {
        if (!StringUtils.isEmpty(userId)) {
            ContactsSearchApi.getInstance().addContactWithUserId(userId, new Interactor.Callback<UserContact>() {

                @Override
                public void onCompleted(UserContact userContact) {
                    Log.i(TAG, "addContactWithUserId: completed");
                    if (callback != null && userContact != null) {
                        User user = new UserImpl(userContact);
                        callback.onCompleted(user);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Validates the number, refuses while a call session's meet is in progress (error -3000), sets
     * up a UC-call meet titled with the current user's first name, and hands off to startCallMeet.
     * The result arrives only through the callback.
     */
    public void startPBXCall(User contact, @NonNull String phoneNum, final ApiCallback<CallSession> callback) {
        Log.i(TAG, "startPBXCall: user={}, number={}", contact, phoneNum);

        // The raw number is passed on, and createCallLogForMeet strips it again when building the
        // SIP address.
        final String number = phoneNum ;
        if (StringUtils.isEmpty(phoneNum)) {
            throw new IllegalArgumentException("The number must not be empty!");
        }
        // only digits, *, #, and +
        final String digits = phoneNum.replaceAll("[^0-9*#+]", "");
        Log.i(TAG, "startPBXCall: dialString={}", digits);
        if (StringUtils.isEmpty(digits)) {
            Log.w(TAG, "startPBXCall: empty number");
            return;
        }
        // canStartNewCall can also clear a stale callSession as a side effect, so calling it
        // changes state.
        if (!canStartNewCall()) {
            if (callback != null) {
                callback.onError(-3000, "Existing call session");
            }
            return;
        }
        // start a new meet
        MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        // The topic is the _s_Call string resource formatted with the current user's first name.
        final String topic = ApplicationDelegate.getString(R.string._s_Call, UserNameUtil.getFirstName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        config.topic = topic;
        config.isUCCall = true;
        LiveMeetManager.getInst().setMeetFlags(true, false);

        // contact must be null or a UserImpl, because the cast takes the UserObject it wraps.
        final UserObject user = contact == null ? null : ((UserImpl) contact).getUserObject();
        startCallMeet(config, user, number, callback);
    }

    /**
     * Runs in two stages. onMeetStarted only checks for cancellation. Only onAudioAutoJoined goes
     * on to create the call log. An audio join failure both reports the error and leaves the meet,
     * while a meet start failure only reports.
     */
    private void startCallMeet(MxSessionProvider.MxSessionConfig config,
                               final UserObject callee, @NonNull final String phoneNum,
                               final ApiCallback<CallSession> callback) {
        LiveMeetManager.getInst().startMeet(config, null, false, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                tryCancelCall(callback, null);
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        }, new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                // If the request was cancelled, tryCancelCall has already left the meet. Otherwise
                // the meet id is read from LiveMeetManager at this point and used for the call
                // log.
                if (tryCancelCall(callback, null)) return;
                createCallLogForMeet(LiveMeetManager.getInst().getMeetId(), callee, phoneNum, callback);
            }

            @Override
            public void onAudioAutoJoinFailed(SessionError err) {
                if (callback != null) {
                    callback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                // leave the meet
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        });
    }

    // query the meet, create the call log and return the CallSession back via the callback
    private void createCallLogForMeet(final String meetId, final UserObject callee, final String phoneNum,
                                      @NonNull final ApiCallback<CallSession> callback) {
        // The queried meet binder is needed twice: its binder id goes into the call log, and it is
        // wrapped into the MeetSession of the returned CallSession.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meetBinder) {
                Log.i(TAG, "queryMeet: completed");
                // A second cancellation check, since the query may finish after the caller
                // cancelled.
                if (tryCancelCall(callback, null)) return;

                // make the meet call log to PBX
                UserCallLogsInteractor logsInteractor = (callLogsInteractor != null) ? callLogsInteractor : InteractorFactory.getInstance().makeUserCallLogsInteractor();
                if (logsInteractor != null) {
                    UserCallLogsInteractor.CallLogParam callLogParam = new UserCallLogsInteractor.CallLogParam();
                    // The status, call type and client type are fixed values. Call type 10 is the
                    // type onUserCallLogsUpdated files into meetCallsById.
                    callLogParam.callStatus = 100;
                    callLogParam.callType = 10;
                    callLogParam.clientType = 10;
                    callLogParam.meetId = meetId;
                    callLogParam.meetBinderId = meetBinder.getBinderId();

                    // The SIP configuration of the current profile supplies the gateway host used
                    // in every address form below.
                    SipConfig config = SipConfig.build(MyProfileInteractorImpl.getInstance().getSIPConfiguration());
                    Log.i(TAG, "makeUserCallLog: sip address={}", callLogParam.peerSipAddress);
                    // only digits, *, #, and +
                    final String phoneNum1 = phoneNum.replaceAll("[^0-9*#+]", "");
                    Log.i(TAG, "makeUserCallLog: dialString={}", phoneNum1);
                    // The display name is the callee's first name, else the last name, else none.
                    // For example, first name "Front Desk", digits "100" and gateway "gw" give
                    // "\"Front Desk\" <sip:100@gw>"; with no callee the result is "<sip:100@gw>".
                    if (callee != null) {
                        if (!StringUtils.isEmpty(callee.getFirstName())) {
                            callLogParam.peerSipAddress =
                                    String.format("\"%s\" <sip:%s@%s>", callee.getFirstName(), phoneNum1, config.getSipGtwyAddr());
                        } else if (!StringUtils.isEmpty(callee.getLastName())) {
                            callLogParam.peerSipAddress =
                                    String.format("\"%s\" <sip:%s@%s>", callee.getLastName(), phoneNum1, config.getSipGtwyAddr());
                        } else {
                            callLogParam.peerSipAddress =
                                    String.format("<sip:%s@%s>", phoneNum1, config.getSipGtwyAddr());
                        }
                    } else {
                        callLogParam.peerSipAddress =
                                String.format("<sip:%s@%s>", phoneNum1, config.getSipGtwyAddr());
                    }

                    logsInteractor.createCallLog(callLogParam, new Interactor.Callback<UserCallLog>() {
                        @Override
                        public void onCompleted(UserCallLog result) {
                            Log.i(TAG, "createCallLog: completed");
                            // Passing the created log makes a cancellation also mark this log as
                            // cancelled on the server, not just leave the meet.
                            if (tryCancelCall(callback, result)) return;

                            Call call = new Call(result);
                            MeetSession meetSession = new MeetSessionImpl(meetBinder);
                            // callSession is stored before the callback runs, so canStartNewCall
                            // already blocks another call while this meet is in progress.
                            callSession = new CallSessionImpl(call, meetSession);
                            callback.onCompleted(callSession);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "createCallLog: errorCode={}, message={}", errorCode, errorMessage);
                            // Leaving the meet after reporting keeps the already audio-joined meet
                            // from running without a call log.
                            callback.onError(errorCode, errorMessage);
                            // leave the meet
                            LiveMeetManager.getInst().leaveOrEndMeet(null);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                // Same handling as a failed call log: report the error, then leave the meet that
                // was started.
                callback.onError(errorCode, errorMessage);
                // leave the meet
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        });
    }

    /**
     * Used by both join paths of joinCall2. It wraps an existing Call with the queried meet
     * binder. Unlike createCallLogForMeet it creates no call log, and on a query error it reports
     * but does not leave the meet.
     */
    private void makeCallSession(final Call call, final String meetId,
                                 final ApiCallback<CallSession> callback) {
        // query the meet and return the CallSession back
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meetBinder) {
                Log.i(TAG, "queryMeet: completed");
                if (tryCancelCall(callback, null)) return;

                MeetSession meetSession = new MeetSessionImpl(meetBinder);
                callSession = new CallSessionImpl(call, meetSession);
                callback.onCompleted(callSession);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Branches on whether the call already has a meet id. Without one it starts its own meet,
     * records CONNECTING with the new meet's ids and builds the session. With one it first marks
     * CONNECTING on the server, only then joins that meet, and marks CONNECTED once audio joins. A
     * null call returns without calling back.
     */
    public void joinCall2(final Call call, @NonNull final ApiCallback<CallSession> apiCallback) {

        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);

        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }
        LiveMeetManager.getInst().setMeetFlags(true, false);

        // Used only by the existing-meet branch, where joinMeet reports through it. The
        // personal-room event is not relevant here.
        final LiveMeetManager.OnMeetJoinCallback joinCallback = new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                Log.i(TAG, "joinCall() success.");
                // Cancellation is checked before the meet is queried, so a cancelled join leaves
                // the meet and never reaches makeCallSession.
                if (tryCancelCall(apiCallback, null)) return;

                makeCallSession(call, meetId, apiCallback);
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {
                // no op
            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };

        // An empty meet id means nobody has opened a meet for this call yet, so this side starts
        // one.
        if (StringUtils.isEmpty(call.getMeetId())) {
            // When a meet is still in progress, this fails with -3000.
            if (!canStartNewCall()) {
                if (apiCallback != null) {
                    apiCallback.onError(-3000, "Existing call session");
                }
                return;
            }

            // start a new meet
            MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
            final String topic = ApplicationDelegate.getString(R.string._s_Call, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            config.topic = topic;
            config.isUCCall = true;
            LiveMeetManager.getInst().setMeetFlags(true, false);

            LiveMeetManager.getInst().startMeet(config, null, false, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetId) {
                    Log.i(TAG, "joinCall() success.");
                    if (tryCancelCall(apiCallback, null)) return;
                    // The call is marked CONNECTING with the ids of the meet just started, read
                    // from LiveMeetManager, before the session is built.
                    CallSessionImpl.updateCallStatusWithMeet(call, CallState.CONNECTING,
                            LiveMeetManager.getInst().getMeetId(),
                            LiveMeetManager.getInst().getMeetBinderId(), null);
                    makeCallSession(call, meetId, apiCallback);
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            }, new LiveMeetManager.OnAudioAutoJoinCallback() {
                @Override
                public void onAudioAutoJoined() {
                    Log.i(TAG, "onAudioAutoJoined");
                    // Nothing follows this check, so it only serves to leave the meet if the
                    // request was cancelled meanwhile.
                    tryCancelCall(apiCallback, null);
                }

                @Override
                public void onAudioAutoJoinFailed(SessionError err) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", err.getErrorCode(), err.getErrorMessage());
                    // An audio failure is recorded by marking the call FAILED on the server and
                    // leaving the meet, not through apiCallback.
                    CallSessionImpl.updateCallStatus(call, CallState.FAILED, null);
                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                }
            });

        } else {
            final LiveMeetManager.OnAudioAutoJoinCallback audioAutoJoinCallback = new LiveMeetManager.OnAudioAutoJoinCallback() {
                @Override
                public void onAudioAutoJoined() {
                    Log.i(TAG, "onAudioAutoJoined");
                    if (tryCancelCall(apiCallback, null)) return;

                    // The meet id is checked again before CONNECTED is written.
                    if (!StringUtils.isEmpty(call.getMeetId())) {
                        // A successful CONNECTED update needs no further action. A failure reports
                        // the error and leaves the meet that audio had just joined.
                        CallSessionImpl.updateCallStatus(call, CallState.CONNECTED, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (apiCallback != null) {
                                    apiCallback.onError(errorCode, errorMessage);
                                }
                                LiveMeetManager.getInst().leaveOrEndMeet(null);
                            }
                        });
                    }
                }

                @Override
                public void onAudioAutoJoinFailed(SessionError err) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", err.getErrorCode(), err.getErrorMessage());
                    CallSessionImpl.updateCallStatus(call, CallState.FAILED, null);
                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                }
            };

            // The meet is joined only after the server accepts CONNECTING. If that update fails,
            // the meet is never joined and the error goes to apiCallback.
            CallSessionImpl.updateCallStatus(call, CallState.CONNECTING, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    LiveMeetManager.getInst().joinMeet(call.getMeetId(), false, joinCallback, audioAutoJoinCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    // check if the cancelled has been triggered.
    // if yes, update the call log to CANCELED status, leave the meet and remove the callback.
    private boolean tryCancelCall(ApiCallback<CallSession> callback, UserCallLog callLog) {
        // Callers return at once when this gives true, so a cancelled request never gets
        // onCompleted from that step. The flag is removed after the first hit, so each
        // cancellation is acted on once. The call-log update is not awaited, and its result is
        // only logged.
        if (isCanceledCallback(callback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", callback);

            if (callLog != null) {
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", callLog);
                InteractorFactory.getInstance().makeUserCallLogsInteractor().updateCallLog(callLog, 200, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "tryCancelCall: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

            // leave the meet
            LiveMeetManager.getInst().leaveOrEndMeet(null);
            removeCanceledCallback(callback);
            return true;
        }
        return false;
    }

    /**
     * A null callback is never treated as cancelled. SparseBooleanArray.get returns false for keys
     * that were never set.
     */
    private boolean isCanceledCallback(ApiCallback<CallSession> callback) {
        return callback != null && canceledCallbacks.get(callback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> callback) {
        if (callback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", callback);
            canceledCallbacks.delete(callback.hashCode());
        }
    }

    /**
     * Only writes DECLINED to the server and relays the result. incomingCall is cleared later,
     * when the DECLINED update comes back through onUserCallLogsUpdated.
     */
    public void rejectCall2(Call call, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, callback);

        CallSessionImpl.updateCallStatus(call, CallState.DECLINED, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * A non-null listener starts contact search and the call-log subscription. Null stops both and
     * drops all session and cache state.
     */
    public void setListener(CallEvents.Listener listener) {
        this.listener = listener;
        if (this.listener != null) {
            ContactsSearchApi.getInstance().initialize();

            this.callLogsInteractor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            // Registering this object as the call-log callback routes server create, update and
            // delete events to the methods below.
            this.callLogsInteractor.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), this);
            // The initial list from the subscription is not used; only later change events matter.
            this.callLogsInteractor.subscribeCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                @Override
                public void onCompleted(List<UserCallLog> userCallLogList) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } else {
            // The Call caches are cleared too, so events after a new setListener build fresh Call
            // objects.
            ContactsSearchApi.getInstance().cleanup();
            this.callSession = null;
            this.incomingCall = null;
            this.callsById.clear();
            this.meetCallsById.clear();
            if (this.callLogsInteractor != null) {
                this.callLogsInteractor.cleanup();
                this.callLogsInteractor = null;
            }
        }
    }

    /**
     * Only call type 20 is collected as a candidate; type 10 is only cached. The first collected
     * call is offered if it is INITIALIZED or RINGING. For example, the batch [type 10 A, type 20
     * B ringing, type 20 C] caches all three and offers only B.
     */
    @Override
    public void onUserCallLogsCreated(List<UserCallLog> callLogs) {
        if (callLogs == null || callLogs.isEmpty()) {
            return;
        }

        int type;
        List<Call> calls = new ArrayList<>();
        for (UserCallLog callLog : callLogs) {
            if (callLog == null) continue;

            type = callLog.getCallType();
            if (type == 20) {
                // Reusing the cached object keeps the same Call instance for later updates to the
                // same id.
                Call call = callsById.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    callsById.put(callLog.getCallId(), call);
                }
                calls.add(call);
            } else if (type == 10) {
                Call meet = meetCallsById.get(callLog.getCallId());
                if (meet == null) {
                    meet = new Call(callLog);
                    meetCallsById.put(callLog.getCallId(), meet);
                }
            }
        }

        if (calls.isEmpty()) {
            return;
        }

        // Only the first collected call in a batch is considered. Any later ones are cached but
        // not offered.
        Call incomingCall = calls.get(0);
        Log.i(TAG, "onUserCallLogsCreated: call={}", incomingCall);

        if (incomingCall != null &&
                (incomingCall.getCallState() == CallState.INITIALIZED || incomingCall.getCallState() == CallState.RINGING)) {
            handleIncomingCall(incomingCall);
        }
    }

    /**
     * Ignores the call when a session's meet or any meet is in progress, or when another incoming
     * call is already pending. incomingCall is set before the RINGING update returns, so a second
     * event during that request is turned away. The listener is told once the update succeeds.
     */
    private void handleIncomingCall(final Call call) {
        Log.i(TAG, "handleIncomingCall: begin");

        if (!canStartNewCall() || LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "handleIncomingCall: already in a call/meet!");
            return;
        }

        if (this.incomingCall == null) {
            Log.i(TAG, "handleIncomingCall: received a new call");
            this.incomingCall = call;

            CallSessionImpl.updateCallStatus(call, CallState.RINGING, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "handleIncomingCall: completed");
                    if (listener != null) {
                        listener.onCallsReceived(Arrays.asList(call));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "handleIncomingCall: errorCode={}, message={}", errorCode, errorMessage);

                    // On a failed update the call is still offered if its state is already
                    // RINGING.
                    if (call != null && call.getCallState() == CallState.RINGING) {
                        Log.i(TAG, "handleIncomingCall: already in ring");
                        if (listener != null) {
                            listener.onCallsReceived(Arrays.asList(call));
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "handleIncomingCall: call existing");
        }
        Log.i(TAG, "handleIncomingCall: end");
    }

    /**
     * Calls of types 10 and 20 are all passed to the listener. For each one, a terminal state
     * frees the incomingCall slot. If it is the current session's call, its state is mirrored, the
     * meet is ended when this side hosts it, and the session is cleared once finished.
     */
    @Override
    public void onUserCallLogsUpdated(List<UserCallLog> callLogs) {
        if (callLogs == null || callLogs.isEmpty()) {
            return;
        }

        int type;
        Call call;
        List<Call> calls = new ArrayList<>();
        for (UserCallLog callLog : callLogs) {
            if (callLog == null) continue;

            call = null;
            type = callLog.getCallType();
            if (type == 20) {
                call = callsById.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    callsById.put(callLog.getCallId(), call);
                }
                calls.add(call);
            } else if (type == 10) {
                call = meetCallsById.get(callLog.getCallId());
                if (call == null) {
                    call = new Call(callLog);
                    meetCallsById.put(callLog.getCallId(), call);
                }
                calls.add(call);
            }

            // Logs of any other call type are skipped entirely and are not sent to the listener.
            if (call == null) continue;

            // The state is read from the cached or newly built Call object for this log.
            CallState newStatus = call.getCallState();

            // handle call status change for incoming call
            if (this.incomingCall != null &&
                    this.incomingCall.equals(call) &&
                    (newStatus == CallState.CANCELED ||
                            newStatus == CallState.DECLINED ||
                            newStatus == CallState.NO_ANSWER ||
                            newStatus == CallState.ENDED ||
                            newStatus == CallState.FAILED)) {
                incomingCall = null;    // reset call
            }
            // for other status changes
            boolean isCallSession = this.callSession != null && call.equals(this.callSession.getCall());
            Log.i(TAG, "onUserCallLogsUpdated: call={}, isLastCallSession={}", call, isCallSession);

            if (isCallSession) {
                // For outgoing calls, ENDED, DECLINED, CANCELED and NO_ANSWER are written into the
                // session's call with setCallStatus, and other states are left alone. Incoming
                // calls are not mirrored here.
                if (call.isOutgoing()) {
                    if (newStatus == CallState.ENDED) {
                        CallSessionImpl.setCallStatus(call, CallState.ENDED);
                    } else if (newStatus == CallState.DECLINED) {
                        CallSessionImpl.setCallStatus(call, CallState.DECLINED);
                    } else if (newStatus == CallState.CANCELED) {
                        CallSessionImpl.setCallStatus(call, CallState.CANCELED);
                    } else if (newStatus == CallState.FAILED) {
                        // ignore
                    } else if (newStatus == CallState.NO_ANSWER) {
                        CallSessionImpl.setCallStatus(call, CallState.NO_ANSWER);
                    }
                }

                // Only the host ends the meet that was held open for the call. Other participants
                // keep theirs here.
                if (newStatus.isFinished() && LiveMeetManager.getInst().isHost()) {
                    Log.i(TAG, "onUserCallLogsUpdated: end background meet");
                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                }

                // The session is dropped on any finished state, host or not, so canStartNewCall
                // allows the next call.
                if (newStatus.isFinished()) {
                    this.callSession = null;
                }
            }
        }

        // The listener gets every call of type 10 or 20 in the batch, including ones whose state
        // did not change.
        if (listener != null) {
            listener.onCallsUpdated(calls);
        }
    }

    /**
     * Deletions are ignored, and their Call objects stay in the caches.
     */
    @Override
    public void onUserCallLogsDeleted(List<UserCallLog> callLogs) {
    }

    /**
     * Not a pure check. With no session it returns true. While the session's meet is in progress
     * it returns false. Otherwise it drops the stale session, also clears incomingCall if that was
     * the session's call, and returns true.
     */
    private boolean canStartNewCall() {
        if (this.callSession == null) {
            // well, no call session yet
            return true;
        }

        MeetSession meetSession = this.callSession.getMeetSession();
        if (meetSession != null && meetSession.getMeet() != null && meetSession.getMeet().isInProgress()) {
            Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
            return false;
        } else {
            Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
            if (this.incomingCall != null && this.incomingCall.equals(this.callSession.getCall())) {
                Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
                this.incomingCall = null;
            }
            this.callSession = null;
            return true;
        }
    }
}
