/*
 * A singleton call client that starts, joins, rejects and tracks calls, with each outgoing step
 * running in an async callback. startCall chains checkPrivateChatExisting, a meet start, audio
 * auto-join, a meet query and call-log creation through the helper callback classes. startPBXCall
 * does the same through startMeetWithAudio and the SIP helpers. cancelCall marks a caller's
 * callback by hash, and any step that calls tryCancelCall stops there and ends the meet. Once
 * setCallEventListener registers this object for call-log events, onUserCallLogsCreated and
 * onUserCallLogsUpdated keep incomingCall and the single callSession in step with the call logs.
 */
package com.belrazo.sdk2.chat.impl;

import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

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
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.ChatClient;
import com.belrazo.sdk2.chat.ChatClientUCCallEx;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatClientImpl implements ChatClient, UserCallLogsInteractor.OnUserCallLogCallback {
    /**
     * Package-visible so that the helper callback classes log under the same tag.
     */
    static final String TAG = ChatClientImpl.class.getSimpleName();

    /**
     * Regex for any character other than a digit, '*', '#' or '+'. Replacing the matches with ""
     * gives the dial string, e.g. "(12) 34-5#" becomes "12345#".
     */
    public static final String PHONE_NUM_PATTERN = "[^0-9*#+]";

    /**
     * Volatile so the double-checked locking in getInstance does not hand out a partly built
     * object. cleanup sets it back to null.
     */
    private static volatile ChatClientImpl instance = null;

    /**
     * Cancellation marks keyed by ApiCallback.hashCode(). cancelCall sets a mark, isCanceled reads
     * it, and removeCanceledCallback deletes it once a step has acted on it.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    private ChatClientUCCallEx.CallEventListener callEventListener;

    /**
     * The one call currently offered as ringing; while it is set, handleIncomingCall ignores
     * further calls. It is cleared when an update shows it finished, when ensureCallSessionNull
     * drops its session, or on listener reset.
     */
    private Call incomingCall;

    /**
     * The single active call session. It is package-visible so CallLogCreateCallback and
     * SipCallLogCreateCallback can store the session they build. New calls are gated on it by
     * ensureCallSessionNull.
     */
    CallSessionImpl callSession;

    /**
     * Calls cached by call id, so repeated log events for one id reuse one Call object. Logs with
     * call type 20 go here and type 10 into pbxCalls. Both maps are cleared when the listener is
     * reset.
     */
    private Map<String, Call> ucCalls = new HashMap<>();
    private Map<String, Call> pbxCalls = new HashMap<>();

    private MeetSession meetSession;

    /**
     * Created by setCallEventListener. The meet-query helpers create call logs through it and skip
     * that step while it is null.
     */
    UserCallLogsInteractor callLogsInteractor;

    /**
     * Double-checked locking: the unsynchronized check keeps the common path lock-free, and the
     * second check inside the lock stops two threads from each building an instance.
     */
    public static ChatClientImpl getInstance() {

        if (instance == null) {
            synchronized (ChatClientImpl.class) {
                if (instance == null) {
                    instance = new ChatClientImpl();
                }
            }
        }

        return instance;
    }

    /**
     * Subscribes a fresh contacts interactor and, on its first delivery, returns the first contact
     * whose unique id and org id both match, or null if none does. TextUtils.equals treats two
     * nulls as equal, so a null orgId matches contacts with no org id.
     */
    @Override
    public void getContactWithUniqueId(@NonNull String uniqueId, String orgId, @NonNull final ApiCallback<User> callback) {
        Log.i(TAG, "getContactWithUniqueId() called() with uniqueId = {}, orgId = {}, callback = {}", uniqueId, orgId, callback);
        UserContactsInteractor interactor = InteractorFactory.getInstance().makeUserContactsInteractor();
        final UserContactsInteractor subscribedInteractor = interactor;
        interactor.init(SdkFactory.getBinderSdk(), null);
        interactor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> userContacts) {
                Log.i(TAG, "getContactWithUniqueId() subscribe contacts success with contact size = {}", userContacts.size());
                User user = null;
                for (UserContact con : userContacts) {
                    if (con != null && TextUtils.equals(uniqueId, con.getUniqueId())
                            && TextUtils.equals(orgId, con.getOrgId())
                    ) {
                        user = new UserImpl(con);
                        break;
                    }
                }
                // The interactor is cleaned up before the result is reported, whether or not a
                // match was found.
                subscribedInteractor.cleanup();
                callback.onCompleted(user);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getContactWithUniqueId() subscribe failed with errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * A synchronous lookup through ContactsSearchApi that returns null when no contact has this
     * user id. getContactWithNumber below works the same way by phone number.
     */
    public User getContactWithUserId(@NonNull String userId) {
        UserObject contactByUserId = ContactsSearchApi.getInstance().getContactByUserId(userId);
        if (contactByUserId != null) {
            return new UserImpl(contactByUserId);
        }
        return null;
    }

    public User getContactWithNumber(@NonNull String number) {
        UserObject contactByPhoneNum = ContactsSearchApi.getInstance().getContactByPhoneNum(number);
        if (contactByPhoneNum != null) {
            return new UserImpl(contactByPhoneNum);
        }
        return null;
    }

    /**
     * PhoneNumberUtils.compare lets differently formatted forms of one number match. A null user
     * gives false.
     */
    public boolean isMobileNumber(@NonNull String number, @NonNull UserObject user) {
        if (user != null && PhoneNumberUtils.compare(number, user.getPhoneNum())) {
            return true;
        }
        return false;
    }

    public void addContactWithUserId(String userId, final ApiCallback<User> callback) {
        // A null or empty id returns at once, and the callback is never called.
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        ContactsSearchApi.getInstance().addContactWithUserId(userId, new Interactor.Callback<UserContact>() {
            @Override
            public void onCompleted(UserContact userContact) {
                Log.i(TAG, "addContactWithUserId: completed");
                // A completion with a null contact is dropped without calling the callback.
                if (callback != null && userContact != null) {
                    callback.onCompleted(new UserImpl(userContact));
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

    /**
     * Ends any meet held in meetSession asynchronously. It then synchronously cleans up the binder
     * SDK, resets the call state through setCallEventListener(null) and drops the singleton, so
     * the next getInstance builds a fresh client.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup() called");
        if (meetSession != null) {
            Log.w(TAG, "cleanup: meet session is not null and end it now.");
            meetSession.endOrLeaveMeet(new ApiCallback<String>() {
                @Override
                public void onCompleted(String meetId) {
                    // Runs after cleanup has already returned. The same teardown happens on both
                    // success and error.
                    meetSession.cleanup();
                    meetSession = null;
                    instance = null;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "cleanup: endOrLeaveMeet onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    meetSession.cleanup();
                    meetSession = null;
                    instance = null;
                }
            });
        }
        SdkFactory.getBinderSdk().cleanup();
        if (callEventListener != null) {
            setCallEventListener(null);
        }
        instance = null;
    }

    /**
     * Fails with -3000 when a call session is still in progress or when the peer is not a
     * UserImpl. Otherwise it builds a UC meet config titled with the current user's first name and
     * hands off to checkPrivateChatExisting, and PrivateChatCheckCallback continues the chain.
     */
    @Override
    public void startCall(User user, @NonNull final ApiCallback<CallSession> callback) {
        Log.i(TAG, "startCall() called with: user = {}, apiCallback = {}", user, callback);

        // This check also discards a finished session left in callSession, so a new call can
        // start.
        if (!ensureCallSessionNull()) {
            if (callback != null) {
                callback.onError(-3000, "Existing call session");
            }
            return;
        }

        final MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = ApplicationDelegate.getString(R.string._s_Call,
                UserNameUtil.getFirstName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        config.isUCCall = true;
        LiveMeetManager.getInst().setMeetFlags(true, false);
        if (user instanceof UserImpl) {
            Log.i(TAG, "startCall: check existing 1 on 1 binder");
            final User peerUser = user;
            // The chain runs the check, meet start, audio auto-join, meet query and call-log
            // creation, ending in CallLogCreateCallback, which reports the session.
            CallSessionImpl.checkPrivateChatExisting(user, true,
                    new PrivateChatCheckCallback(this, callback, config, peerUser));
        } else {
            if (callback != null) {
                callback.onError(-3000, "No peer user info.");
            }
        }
    }

    /**
     * Ends any meet already in progress at once, then marks the hash so the next step that checks
     * it ends the flow without reporting. The mark stays until a step consumes it, so callbackHash
     * must be the hashCode() of the ApiCallback passed to the start or join method.
     */
    @Override
    public void cancelCall(int callbackHash) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "cancelCall: meet existing, end directly!");
            LiveMeetManager.getInst().leaveOrEndMeet(null);
        }
        Log.i(TAG, "cancelCall: callbackHash={}", callbackHash);
        canceledCallbacks.put(callbackHash, true);
    }

    @Override
    public void startPBXCall(@NonNull final String number, final ApiCallback<CallSession> callback) {
        // Overload for a bare number with no contact attached.
        startPBXCall(null, number, callback);
    }

    /**
     * An empty number throws IllegalArgumentException, while a number with no dialable characters,
     * such as "ext", is logged and dropped without calling the callback. The raw number, not
     * dialStr, is passed on, and SipMeetQueryCallback strips it again. user must be null or a
     * UserImpl, since it is cast.
     */
    public void startPBXCall(User user, @NonNull final String number, final ApiCallback<CallSession> callback) {
        Log.i(TAG, "startPBXCall: user={}, number={}", user, number);
        if (StringUtils.isEmpty(number)) {
            throw new IllegalArgumentException("The number must not be empty!");
        }
        String dialStr = number.replaceAll(PHONE_NUM_PATTERN, "");
        Log.i(TAG, "startPBXCall: dialString={}", dialStr);
        if (StringUtils.isEmpty(dialStr)) {
            Log.w(TAG, "startPBXCall: empty number");
            return;
        }

        if (!ensureCallSessionNull()) {
            if (callback != null) {
                callback.onError(-3000, "Existing call session");
            }
            return;
        }

        final MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        config.topic = ApplicationDelegate.getString(R.string._s_Call,
                UserNameUtil.getFirstName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        config.isUCCall = true;
        LiveMeetManager.getInst().setMeetFlags(true, false);
        UserObject userObject = null;
        if (user != null) {
            userObject = ((UserImpl) user).getUserObject();
        }
        startMeetWithAudio(config, userObject, number, callback);
    }

    /**
     * Starts the UC meet for a PBX call. The flow continues from audio auto-join, which queries
     * the meet and builds a SIP call log through SipMeetQueryCallback and
     * SipCallLogCreateCallback. An audio failure reports the error and ends the meet.
     */
    private void startMeetWithAudio(final MxSessionProvider.MxSessionConfig config, final UserObject userObject,
                                    @NonNull final String number, final ApiCallback<CallSession> callback) {
        LiveMeetManager.getInst().startMeet(config, null, false,
                new LiveMeetManager.OnMeetStartCallback() {
                    @Override
                    public void onMeetStarted(String meetId) {
                        // This step only checks for cancellation; a cancelled start has its meet
                        // ended here.
                        tryCancelCall(callback, null);
                    }

                    @Override
                    public void onMeetStartFailed(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                },
                new LiveMeetManager.OnAudioAutoJoinCallback() {
                    @Override
                    public void onAudioAutoJoined() {
                        if (tryCancelCall(callback, null)) {
                            return;
                        }
                        // The meet id is read from LiveMeetManager because this callback carries
                        // none.
                        queryMeetForSipCall(LiveMeetManager.getInst().getMeetId(),
                                userObject, number, callback);
                    }

                    @Override
                    public void onAudioAutoJoinFailed(SessionError sessionError) {
                        if (callback != null) {
                            callback.onError(sessionError.getErrorCode(), sessionError.getErrorMessage());
                        }
                        LiveMeetManager.getInst().leaveOrEndMeet(null);
                    }
                }
        );
    }

    /**
     * There are two paths. A call with no meet id starts a new meet, records CONNECTING with the
     * new meet and binder ids, and builds the session once the meet starts. A call with a meet id
     * is set to CONNECTING first and then joins that meet, with AudioJoinCallback moving it to
     * CONNECTED. A null call returns without calling the callback.
     */
    @Override
    public void joinCall(Call call, @NonNull final ApiCallback<CallSession> callback) {
        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, callback);
        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }
        LiveMeetManager.getInst().setMeetFlags(true, false);
        // join meet
        final Call rawCall = call;
        // Used only on the existing-meet path, where a successful join builds the session from the
        // key it reports.
        final LiveMeetManager.OnMeetJoinCallback joinCallback = new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String sessionKey) {
                Log.i(TAG, "joinCall() success.");
                if (tryCancelCall(callback, null)) {
                    return;
                }
                makeCallSession(rawCall, sessionKey, callback);
            }

            @Override
            public void onMeetJoinFailed(int errorCode, String errorMessage) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", rawCall, callback);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

            }
        };
        if (StringUtils.isEmpty(call.getMeetId())) {
            // Unlike startCall, this path returns without calling the callback when a session is
            // in progress.
            if (!ensureCallSessionNull()) {
                return;
            }
            final MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
            // The topic uses the user's full name, whereas startCall and startPBXCall use the
            // first name.
            config.topic = ApplicationDelegate.getString(R.string._s_Call,
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            config.isUCCall = true;
            LiveMeetManager.getInst().setMeetFlags(true, false);
            LiveMeetManager.getInst().startMeet(config, null, false,
                    new LiveMeetManager.OnMeetStartCallback() {
                        @Override
                        public void onMeetStarted(String sessionKey) {
                            Log.i(TAG, "joinCall() success.");
                            if (tryCancelCall(callback, null)) {
                                return;
                            }
                            // Records the new meet's id and binder id on the call together with
                            // CONNECTING. No callback is attached, so the session is built without
                            // waiting for this update.
                            CallSessionImpl.updateCallStatus(rawCall, CallState.CONNECTING, LiveMeetManager.getInst().getMeetId(),
                                    LiveMeetManager.getInst().getMeetBinderId(), null);
                            // The key from onMeetStarted is what makeCallSession queries as a meet
                            // id.
                            makeCallSession(rawCall, sessionKey, callback);
                        }

                        @Override
                        public void onMeetStartFailed(int errorCode, String errorMsg) {
                            Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errorCode, errorMsg);
                            if (callback != null) {
                                callback.onError(errorCode, errorMsg);
                            }
                        }
                    },
                    new LiveMeetManager.OnAudioAutoJoinCallback() {
                        // On this path, audio join only checks for cancellation; the session is
                        // built in onMeetStarted.
                        @Override
                        public void onAudioAutoJoined() {
                            Log.i(TAG, "onAudioAutoJoined");
                            if (tryCancelCall(callback, null)) {
                                return;
                            }
                        }

                        @Override
                        public void onAudioAutoJoinFailed(SessionError sessionError) {
                            Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}",
                                    sessionError.getErrorCode(), sessionError.getErrorMessage());
                            CallSessionImpl.updateCallStatus(rawCall, CallState.FAILED, null);
                            LiveMeetManager.getInst().leaveOrEndMeet(null);
                        }
                    }
            );
        } else { // join background meet firstly
            AudioJoinCallback audioJoinCallback = new AudioJoinCallback(this, callback, call);
            // The meet is joined only after the CONNECTING update succeeds. If the update fails,
            // the caller gets the error and no join is tried.
            CallSessionImpl.updateCallStatus(call, CallState.CONNECTING, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    LiveMeetManager.getInst().joinMeet(rawCall.getMeetId(), false, joinCallback, audioJoinCallback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Package-visible so PrivateChatAudioAutoJoinCallback can continue startCall;
     * MeetQueryCallback takes the result.
     */
    void queryMeetForCall(String meetId, UserObject peerUser, final ApiCallback<CallSession> callback) {
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .queryMeet(meetId, new MeetQueryCallback(this, meetId, peerUser, callback));
    }

    /**
     * The SIP counterpart used by startPBXCall; SipMeetQueryCallback takes the result.
     */
    private void queryMeetForSipCall(String meetId, UserObject peerUser, String number, final ApiCallback<CallSession> callback) {
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .queryMeet(meetId, new SipMeetQueryCallback(this, callback, meetId, number, peerUser));
    }

    /**
     * Used by joinCall: queries the meet's binder, checks for cancellation, wraps the binder in a
     * MeetSessionImpl and a CallSessionImpl, stores that as callSession and reports it. A query
     * error is passed on without ending the meet.
     */
    private void makeCallSession(final Call call, String meetId, final ApiCallback<CallSession> callback) {
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.i(TAG, "queryMeet: completed");
                if (tryCancelCall(callback, null)) {
                    return;
                }
                MeetSessionImpl meetSession = new MeetSessionImpl(userBinder);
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
     * Sets the call to DECLINED and reports the outcome. No meet or session state in this client
     * is touched.
     */
    @Override
    public void rejectCall(Call call, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, callback);
        CallSessionImpl.updateCallStatus(call, CallState.DECLINED, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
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
     * A non-null listener starts contact search and a call-logs interactor whose init registers
     * this object, so created and updated logs arrive through onUserCallLogsCreated and
     * onUserCallLogsUpdated; the subscribe callback itself is empty. A null listener tears down
     * contact search and the interactor, and resets the session, the ringing call and both call
     * caches.
     */
    @Override
    public void setCallEventListener(ChatClientUCCallEx.CallEventListener listener) {
        callEventListener = listener;
        if (callEventListener != null) {
            ContactsSearchApi.getInstance().initialize();
            callLogsInteractor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            callLogsInteractor.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), this);
            callLogsInteractor.subscribeCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                @Override
                public void onCompleted(List<UserCallLog> userCallLogs) {
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        } else {
            ContactsSearchApi.getInstance().cleanup();
            // reset
            callSession = null;
            incomingCall = null;
            ucCalls.clear();
            pbxCalls.clear();
            if (callLogsInteractor != null) {
                callLogsInteractor.cleanup();
                callLogsInteractor = null;
            }
        }
    }

    /**
     * Returns true when the callback was cancelled, after ending the meet and clearing the mark,
     * and callers must stop at once when it does. Given a call log, it also updates that log with
     * status 200 and only logs the outcome. A null callback is never treated as cancelled.
     */
    boolean tryCancelCall(ApiCallback<CallSession> callback, UserCallLog userCallLog) {
        if (isCanceled(callback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", callback);
            if (userCallLog != null) {
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", userCallLog);
                InteractorFactory.getInstance().makeUserCallLogsInteractor()
                        .updateCallLog(userCallLog, 200, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void aVoid) {
                                Log.i(TAG, "tryCancelCall: completed");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "tryCancelCall: errorCode={}, message={}", errorCode, message);
                            }
                        });
            }
            // Runs whether or not a call log was given, so any meet the flow has started is ended.
            LiveMeetManager.getInst().leaveOrEndMeet(null);
            removeCanceledCallback(callback);
            return true;
        }
        return false;
    }

    boolean isCanceled(ApiCallback<CallSession> callback) {
        // SparseBooleanArray.get gives false for an absent key, so unmarked callbacks read as not
        // cancelled.
        if (callback != null && canceledCallbacks.get(callback.hashCode())) {
            return true;
        }
        return false;
    }

    void removeCanceledCallback(ApiCallback<CallSession> callback) {
        if (callback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", callback);
            canceledCallbacks.delete(callback.hashCode());
        }
    }

    /**
     * A call is ignored while a session is active, while any meet is in progress, or while another
     * incoming call is held. A new call is set to RINGING and then offered to the listener. If
     * that update fails but the call already reads RINGING, it is offered anyway.
     */
    private void handleIncomingCall(final Call call) {
        Log.i(TAG, "handleIncomingCall: begin");
        if (!ensureCallSessionNull() || LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "handleIncomingCall: already in a call/meet!");
            return;
        }
        if (incomingCall == null) {
            Log.i(TAG, "handleIncomingCall: received a new call");
            incomingCall = call;
            CallSessionImpl.updateCallStatus(call, CallState.RINGING, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "handleIncomingCall: completed");
                    if (callEventListener != null) {
                        callEventListener.onCallsReceived(Arrays.asList(call));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "handleIncomingCall: errorCode={}, message={}", errorCode, errorMsg);
                    if (call != null && call.getCallState() == CallState.RINGING) {
                        Log.i(TAG, "handleIncomingCall: already in ring");
                        if (callEventListener != null) {
                            callEventListener.onCallsReceived(Arrays.asList(call));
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
     * The gate for starting or accepting a call, which returns false only when callSession's meet
     * exists and is in progress. Otherwise it drops the stale session, clearing incomingCall as
     * well if that was the session's call, and returns true, so calling it has side effects.
     */
    private boolean ensureCallSessionNull() {
        if (callSession == null) {
            return true;
        }
        MeetSession meetSession = callSession.getMeetSession();
        if (meetSession != null && meetSession.getMeet() != null) {
            if (meetSession.getMeet().isInProgress()) {
                Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
                return false;
            }
        }
        Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
        if (incomingCall != null && incomingCall.equals(callSession.getCall())) {
            Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
            incomingCall = null;
        }
        callSession = null;
        return true;
    }

    /**
     * Only call type 20 logs are collected; type 10 logs are cached in pbxCalls but not collected.
     * Only the first collected call is checked for ringing, and only in the INITIALIZED or RINGING
     * state. Example: logs [type 10 A, type 20 B ringing, type 20 C] collect [B, C]; B goes to
     * handleIncomingCall and C is only cached.
     */
    public void onUserCallLogsCreated(List<UserCallLog> items) {
        if (items != null && !items.isEmpty()) {
            List<Call> calls = new ArrayList<>();
            Call call;
            for (UserCallLog callLog : items) {
                if (callLog != null) {
                    if (callLog.getCallType() == 20) {
                        call = ucCalls.get(callLog.getCallId());
                        if (call == null) {
                            call = new Call(callLog);
                            ucCalls.put(callLog.getCallId(), call);
                        }
                        calls.add(call);
                    } else if (callLog.getCallType() == 10) {
                        call = pbxCalls.get(callLog.getCallId());
                        if (call == null) {
                            call = new Call(callLog);
                            pbxCalls.put(callLog.getCallId(), call);
                        }
                    }
                }
            }
            if (!calls.isEmpty()) {
                Call incomingCall = calls.get(0);
                Log.i(TAG, "onUserCallLogsCreated: call={}", incomingCall);
                if (incomingCall != null &&
                        (incomingCall.getCallState() == CallState.INITIALIZED || incomingCall.getCallState() == CallState.RINGING)) {
                    // handle ring.
                    handleIncomingCall(incomingCall);
                }
            }
        }
    }

    /**
     * Resolves each type 20 or type 10 log to its cached Call, collecting both types, and updates
     * local state per call before passing the whole batch to the listener. A log of any other type
     * is skipped, but the listener is still called, with an empty list if nothing was collected.
     */
    public void onUserCallLogsUpdated(List<UserCallLog> userCallLogs) {
        if (userCallLogs != null && !userCallLogs.isEmpty()) {
            List<Call> calls = new ArrayList<>();
            for (UserCallLog callLog : userCallLogs) {
                if (callLog != null) {
                    Call call = null;
                    if (callLog.getCallType() == 20) {
                        call = ucCalls.get(callLog.getCallId());
                        if (call == null) {
                            call = new Call(callLog);
                            ucCalls.put(callLog.getCallId(), call);
                        }
                        calls.add(call);
                    } else if (callLog.getCallType() == 10) {
                        call = pbxCalls.get(callLog.getCallId());
                        if (call == null) {
                            call = new Call(callLog);
                            pbxCalls.put(callLog.getCallId(), call);
                        }
                        calls.add(call);
                    }
                    if (call == null) {
                        continue;
                    }
                    CallState state = call.getCallState();
                    // The held ringing call is released once it reaches any of these five end
                    // states.
                    if (incomingCall != null && incomingCall.equals(call) &&
                            (state == CallState.CANCELED
                                    || state == CallState.DECLINED
                                    || state == CallState.NO_ANSWER
                                    || state == CallState.ENDED
                                    || state == CallState.FAILED)) {
                        incomingCall = null;
                    }
                    // True only when this update is for the call held in callSession.
                    boolean last = callSession != null && call.equals(callSession.getCall());
                    Log.i(TAG, "onUserCallLogsUpdated: call={}, isLastCallSession={}", call, last);
                    if (last) {
                        // For an outgoing call, ENDED, DECLINED, CANCELED and NO_ANSWER each send
                        // a call feed with that state, while FAILED sends none.
                        if (call.isOutgoing()) {
                            if (state == CallState.ENDED) {
                                CallSessionImpl.sendCallFeed(call, CallState.ENDED);
                            } else if (state == CallState.DECLINED) {
                                CallSessionImpl.sendCallFeed(call, CallState.DECLINED);
                            } else if (state == CallState.CANCELED) {
                                CallSessionImpl.sendCallFeed(call, CallState.CANCELED);
                            } else {
                                if (state == CallState.FAILED) {

                                } else if (state == CallState.NO_ANSWER) {
                                    CallSessionImpl.sendCallFeed(call, CallState.NO_ANSWER);
                                }
                            }
                        }
                        if (state.isFinished()) {
                            // Only the host ends the meet here; a non-host's meet is left as it
                            // is.
                            if (LiveMeetManager.getInst().isHost()) {
                                Log.i(TAG, "onUserCallLogsUpdated: end background meet");
                                LiveMeetManager.getInst().leaveOrEndMeet(null);
                            }
                        }
                        // A finished call frees callSession, so a new call passes
                        // ensureCallSessionNull at once.
                        if (state.isFinished()) {
                            callSession = null;
                        }
                    }
                }
            }
            if (callEventListener != null) {
                callEventListener.onCallsUpdated(calls);
            }
        }
    }

    /**
     * Deleted logs change nothing here.
     */
    public void onUserCallLogsDeleted(List<UserCallLog> userCallLogs) {

    }
}
