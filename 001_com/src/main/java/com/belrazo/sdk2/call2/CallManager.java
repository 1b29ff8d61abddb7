/*
 * Manages voice calls as a singleton. For an outgoing PBX call it starts a meet, waits for audio
 * to auto-join, queries the meet, creates a call log and returns a CallSessionImpl. It also joins,
 * rejects and rings calls described by call logs, and turns pushed call-log creates and updates
 * into Call objects for the listener. The callSession field holds at most one active session, and
 * incomingCall holds the call being rung. Per-call-id maps and a set of canceled callback hashes
 * are checked at each asynchronous step. setCallListener with a non-null listener must run first,
 * because it builds and subscribes the call-log interactor that delivers the on…Created/Updated
 * callbacks.
 */
package com.belrazo.sdk2.call2;

import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.ContactsSearchApi;
import com.belrazo.binder.ui.call.uc.SipConfig;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.call.CallEvents;
import com.belrazo.sdk2.call.CallService;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.sdk2.meet.ReconnectableCallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.impl.MeetSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 通话管理类
 */
public class CallManager implements UserCallLogsInteractor.OnUserCallLogCallback, CallService {

    private static final String TAG = CallManager.class.getSimpleName();
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile CallManager instance = null;

    /**
     * Created and subscribed in setCallListener and released when the listener is set to null;
     * queryMeetAndCreateCallLog prefers it over a freshly made interactor.
     */
    private UserCallLogsInteractor callLogsInteractor;
    /**
     * The one incoming call currently being rung. While it is non-null, handleIncomingCall rings
     * no other call. It is cleared when a pushed update puts it in a terminal state, when
     * ensureNoCallSession drops a stale session for it, or on listener reset.
     */
    private Call incomingCall;

    /**
     * Caches Call objects by call id, so repeated pushes for the same log reuse one object and
     * equals checks against incomingCall and the session's call can match; cleared only by
     * setCallListener(null).
     */
    private Map<String/* call id */, Call> incomingCalls = new HashMap<>();
    private Map<String/* call id */, Call> outgoingCalls = new HashMap<>();

    //维护取消的回调接口
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * The session last handed to a caller by queryMeetAndCreateCallLog or createCallSession. A
     * pushed update compares its call against this session's call. It is cleared when that call
     * finishes, when its meet is no longer in progress, or on listener reset.
     */
    private CallSessionImpl callSession;

    /**
     * Receives onCallsReceived for a ringing incoming call and onCallsUpdated for each batch of
     * pushed updates.
     */
    private CallEvents.Listener listener;

    /**
     * Double-checked locking: the unsynchronized null test avoids locking after creation, and the
     * second test inside the lock stops two threads from each building an instance.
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
     * Looks the user up among contacts and wraps the result in a UserImpl, or returns null when no
     * contact has that id.
     */
    public User getUserById(@NonNull String userId) {
        UserObject user = ContactsSearchApi.getInstance().getContactByUserId(userId);
        if (user != null) {
            return new UserImpl(user);
        }
        return null;
    }

    /**
     * Same as getUserById, but matches on phone number; returns null when no contact matches.
     */
    public User getUserByPhoneNum(@NonNull String num) {
        UserObject user = ContactsSearchApi.getInstance().getContactByPhoneNum(num);
        if (user != null) {
            return new UserImpl(user);
        }
        return null;
    }

    public boolean matchesPhoneNumber(@NonNull String number, @NonNull UserObject user) {
        // PhoneNumberUtils.compare treats differently formatted forms of the same number as equal;
        // a null user gives false instead of a call on null.
        return user != null && PhoneNumberUtils.compare(number, user.getPhoneNum());
    }

    /**
     * Adds the user as a contact and wraps the resulting UserContact in a UserImpl. With a null or
     * empty userId nothing is requested and the callback is never invoked.
     */
    public void addContact(String userId, final ApiCallback<User> callback) {
        if (!StringUtils.isEmpty(userId)) {
            ContactsSearchApi.getInstance().addContactWithUserId(userId, new Interactor.Callback<UserContact>() {
                @Override
                public void onCompleted(UserContact userContact) {
                    Log.i(TAG, "addContactWithUserId: completed");
                    if (callback != null && userContact != null) {
                        callback.onCompleted(new UserImpl(userContact));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * callbackHash must equal hashCode() of the ApiCallback passed to startPbxCall or joinCall2,
     * because isCallCanceled looks the flag up by that hash. The flow is stopped at its next
     * tryCancelCall check rather than right away.
     */
    public void cancelCall(int callbackHash) {
        // A meet already in progress is left or ended at once, without waiting for the next
        // asynchronous step to notice the flag.
        if (LiveMeetManager.isMeetInProgress()) {
            //meet已经存在则直接退出
            Log.i(TAG, "cancelCall: meet existing, end directly!");
            LiveMeetManager.getInst().leaveOrEndMeet(null);
        }

        Log.i(TAG, "cancelCall: callbackHash={}", callbackHash);
        // The flag stays set until tryCancelCall finds it and removes it.
        canceledCallbacks.put(callbackHash, true);
    }

    /**
     * Validates and cleans the number and refuses to start while another session's meet is in
     * progress. It then configures a UC meet titled with the current user's first name and hands
     * over to startPbxMeet.
     */
    public void startPbxCall(User user, @NonNull String destNum, final ApiCallback<ReconnectableCallSession> apiCallback) {
        Log.i(TAG, "startPBXCall: user={}, number={}", user, destNum);
        // A null or empty number is a caller error and throws, unlike the cleaned-empty case
        // below, which returns quietly.
        if (StringUtils.isEmpty(destNum)) {
            throw new IllegalArgumentException("The number must not be empty!");
        }

        // Keeps only digits, '*', '#' and '+'; for example "+1 (800) 555-0100 ext#2" becomes
        // "+18005550100#2".
        String dialString = destNum.replaceAll("[^0-9*#+]", "");
        Log.i(TAG, "startPBXCall: dialString={}", dialString);

        // Returns without calling apiCallback when no dialable character remains, for example for
        // the input "ext".
        if (StringUtils.isEmpty(dialString)) {
            //空号码
            Log.w(TAG, "startPBXCall: empty number");
            return;
        }

        // ensureNoCallSession also drops a stored session whose meet has ended, so only a meet
        // still in progress blocks the new call.
        if (!ensureNoCallSession()) {
            //存在未完成的call
            if (apiCallback != null) {
                apiCallback.onError(-3000, "Existing call session");
            }
            return;
        }

        //开启新call
        MxSessionProvider.MxSessionConfig sessionConfig = new MxSessionProvider.MxSessionConfig();
        // The meet topic is the string resource formatted with the current user's first name.
        String title = ApplicationDelegate.getString(R.string._s_Call, UserNameUtil.getFirstName((UserObject)MyProfileInteractorImpl.getInstance().getCurrentUser()));
        sessionConfig.topic = title;
        sessionConfig.isUCCall = true;
        LiveMeetManager.getInst().setMeetFlags(true, false);

        // A non-null user must be a UserImpl for this cast; a null user leads to a SIP address
        // without a display name later.
        UserObject userObject = (user != null) ? ((UserImpl)user).getUserObject() : null;
        startPbxMeet(sessionConfig, userObject, destNum, apiCallback);
    }

    /**
     * Progress arrives in two callbacks. The meet-start callback only checks for cancellation, and
     * the call log is built only after audio auto-joins. A meet-start failure is reported without
     * ending anything, while an audio failure reports the error and ends the meet.
     */
    private void startPbxMeet(MxSessionProvider.MxSessionConfig sessionConfig, final UserObject user, final @NonNull String destNum, final ApiCallback<ReconnectableCallSession> apiCallback) {
        LiveMeetManager.getInst().startMeet(sessionConfig, null, false, new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                // Catches a cancelCall made between the start request and this callback;
                // tryCancelCall then ends the new meet.
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errorMsg) {
                //meet开启失败
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errorMsg);
                }
            }
        }, new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }
                // The meet id is read from LiveMeetManager here, because this callback carries
                // none.
                queryMeetAndCreateCallLog(LiveMeetManager.getInst().getMeetId(), user, destNum, apiCallback);
            }

            @Override
            public void onAudioAutoJoinFailed(SessionError err) {
                if (apiCallback != null) {
                    apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                // Ends the meet started above, so it does not stay open without audio or a call
                // log.
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        });
    }

    /**
     * 查询meet并构造UC calllog和CallSession
     */
    private void queryMeetAndCreateCallLog(final String meetId, final UserObject user, final String destNum, final @NonNull ApiCallback<ReconnectableCallSession> apiCallback) {
        // Queries the meet binder and fills a call log with the meet id, the binder id and a SIP
        // address built from the dialed number and the configured gateway. It creates the log and
        // then wraps the log and meet into the stored callSession. Cancellation is checked after
        // the query and again after the log is created.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meet) {
                Log.i(TAG, "queryMeet: completed");
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }
                //构造call log
                UserCallLogsInteractor logsInteractor = (callLogsInteractor != null) ? callLogsInteractor : InteractorFactory.getInstance().makeUserCallLogsInteractor();
                if (logsInteractor != null) {
                    UserCallLogsInteractor.CallLogParam logParam = new UserCallLogsInteractor.CallLogParam();
                    // The status, call type and client type codes are sent to createCallLog as
                    // they stand.
                    logParam.callStatus = 100;
                    logParam.callType = 10;
                    logParam.clientType = 10;
                    logParam.meetId = meetId;
                    logParam.meetBinderId = meet.getBinderId();
                    // The gateway host used in every peer SIP address comes from the current
                    // profile's SIP configuration.
                    SipConfig sipConfig = SipConfig.build(MyProfileInteractorImpl.getInstance().getSIPConfiguration());
                    Log.i(TAG, "makeUserCallLog: sip address={}", logParam.peerSipAddress);
                    // destNum is still the raw input, so it is cleaned the same way as in
                    // startPbxCall.
                    String dialString = destNum.replaceAll("[^0-9*#+]", "");
                    Log.i(TAG, "makeUserCallLog: dialString={}", dialString);
                    // The display name is the first name, then the last name, then none. For
                    // example, first name "Ann", number "5550100" and gateway host G give "Ann"
                    // <sip:5550100@G>, while a user with no names gives <sip:5550100@G>.
                    if (user != null) {
                        if (!StringUtils.isEmpty(user.getFirstName())) {
                            logParam.peerSipAddress = String.format("\"%s\" <sip:%s@%s>", user.getFirstName(), dialString, sipConfig.getSipGtwyAddr());
                        } else if (!StringUtils.isEmpty(user.getLastName())) {
                            logParam.peerSipAddress = String.format("\"%s\" <sip:%s@%s>", user.getLastName(), dialString, sipConfig.getSipGtwyAddr());
                        } else {
                            logParam.peerSipAddress = String.format("<sip:%s@%s>", dialString, sipConfig.getSipGtwyAddr());
                        }
                    } else {
                        logParam.peerSipAddress = String.format("<sip:%s@%s>", dialString, sipConfig.getSipGtwyAddr());
                    }
                    logsInteractor.createCallLog(logParam, new Interactor.Callback<UserCallLog>() {
                        @Override
                        public void onCompleted(UserCallLog log) {
                            Log.i(TAG, "createCallLog: completed");
                            // Passing the new log lets a cancel at this stage also mark the log
                            // canceled, not just end the meet.
                            if (tryCancelCall(apiCallback, log)) {
                                return;
                            }
                            Call call = new Call(log);
                            MeetSession2 meetSession = new MeetSessionImpl(new MeetImpl(meet));
                            // Stored so a later start is blocked while this meet runs, and so
                            // pushed updates for this call reach it through notifyCallStatus.
                            callSession = new CallSessionImpl(call, meetSession);
                            apiCallback.onCompleted(callSession);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "createCallLog: errorCode={}, message={}", errorCode, message);
                            // A failed log creation is reported and the already-started meet is
                            // ended, so no meet is left without a call log.
                            apiCallback.onError(errorCode, message);
                            LiveMeetManager.getInst().leaveOrEndMeet(null);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, message);
                // A failed meet query also ends the meet that was started for this call.
                apiCallback.onError(errorCode, message);
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        });
    }

    /**
     * Builds and stores the session for joinCall2 once the meet binder is known. Unlike
     * queryMeetAndCreateCallLog, a query error here is only reported and the meet is not ended.
     */
    private void createCallSession(final Call call, String meetId, final ApiCallback<ReconnectableCallSession> apiCallback) {
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meet) {
                Log.i(TAG, "queryMeet: completed");
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }
                MeetSession2 meetSession = new MeetSessionImpl(new MeetImpl(meet));
                callSession = new CallSessionImpl(call, meetSession);
                apiCallback.onCompleted(callSession);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.", errorCode, message);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    /**
     * 加入通话的meet并回调数据
     */
    public void joinCall2(final Call call, @NonNull final ApiCallback<ReconnectableCallSession> apiCallback) {
        // Takes one of two paths. A call without a meet id starts a new UC meet and links it to
        // the call log. A call with a meet id joins that meet. A null call returns at once without
        // calling apiCallback.
        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }

        // The meet flags are set before either path starts or joins a meet.
        LiveMeetManager.getInst().setMeetFlags(true, false);

        // Used only in the branch that joins an existing meet. After the join it marks the log
        // CONNECTING and builds the session only when that update succeeds.
        final LiveMeetManager.OnMeetJoinCallback meetJoinCallback = new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String s) {
                Log.i(TAG, "joinCall() success.");
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }
                final String meetId = s;
                //如果是加入已有meet的，则call log已有，状态变更为connecting
                CallSessionImpl.updateCallLog3(call, CallState.CONNECTING, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        // The session is built only after the log update succeeds. On failure the
                        // meet is left and the error is reported instead.
                        createCallSession(call, meetId, apiCallback);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (apiCallback != null) {
                            apiCallback.onError(errorCode, message);
                        }
                        // Leaves the joined meet when the CONNECTING update fails, so no session
                        // exists without a matching log state.
                        LiveMeetManager.getInst().leaveOrEndMeet(null);
                    }
                });
            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };

        // With no meet id, this side starts the meet, so the single-session rule from startPbxCall
        // applies here too.
        if (StringUtils.isEmpty(call.getMeetId())) {
            //必须确保此时不存在已经存在的session
            if (!ensureNoCallSession()) {
                if (apiCallback != null) {
                    apiCallback.onError(-3000, "Existing call session");
                }
                return;
            }

            MxSessionProvider.MxSessionConfig sessionConfig = new MxSessionProvider.MxSessionConfig();
            // The topic here is formatted with the current user's full name, not the first name as
            // in startPbxCall.
            String title = ApplicationDelegate.getString(R.string._s_Call, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            sessionConfig.topic = title;
            sessionConfig.isUCCall = true;
            LiveMeetManager.getInst().setMeetFlags(true, false);
            LiveMeetManager.getInst().startMeet(sessionConfig, null, false, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetId) {
                    Log.i(TAG, "joinCall() success.");
                    if (tryCancelCall(apiCallback, null)) {
                        return;
                    }
                    //meet开启，则call log更新meet id等 status connecting
                    CallSessionImpl.updateCallLog2(call, CallState.CONNECTING, LiveMeetManager.getInst().getMeetId(), LiveMeetManager.getInst().getMeetBinderId(), null);
                    // Runs right after the log update is sent, without waiting for its result,
                    // because that update was given no callback.
                    createCallSession(call, meetId, apiCallback);
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                    //失败
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            }, new LiveMeetManager.OnAudioAutoJoinCallback() {
                @Override
                public void onAudioAutoJoined() {
                    Log.i(TAG, "onAudioAutoJoined");
                    // In this branch the return value is not needed, since audio joining leads to
                    // no further step; a hit still ends the meet and clears the flag.
                    tryCancelCall(apiCallback, null);
                }

                @Override
                public void onAudioAutoJoinFailed(SessionError err) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", err.getErrorCode(), err.getErrorMessage());
                    //更新通话状态失败
                    CallSessionImpl.updateCallLog3(call, CallState.FAILED, null);
                    //结束
                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                }
            });
        } else {
            // When joining an existing meet, audio auto-join is the point at which the call log
            // moves to CONNECTED.
            LiveMeetManager.OnAudioAutoJoinCallback audioAutoJoinCallback = new LiveMeetManager.OnAudioAutoJoinCallback() {
                @Override
                public void onAudioAutoJoined() {
                    Log.i(TAG, "onAudioAutoJoined");
                    if (tryCancelCall(apiCallback, null)) {
                        return;
                    }
                    //audio auto join 成功后更新call log状态connected
                    if (!StringUtils.isEmpty(call.getMeetId())) {
                        // Success needs no action because meetJoinCallback has already built the
                        // session; failure reports the error and leaves the meet.
                        CallSessionImpl.updateCallLog3(call, CallState.CONNECTED, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void aVoid) {
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (apiCallback != null) {
                                    apiCallback.onError(errorCode, message);
                                }
                                LiveMeetManager.getInst().leaveOrEndMeet(null);
                            }
                        });
                    }
                }

                @Override
                public void onAudioAutoJoinFailed(SessionError err) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", err.getErrorCode(), err.getErrorMessage());
                    //更新通话状态失败
                    CallSessionImpl.updateCallLog3(call, CallState.FAILED, null);
                    //结束
                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                }
            };
            // The meet-join callback handles CONNECTING and session creation, and the audio
            // callback then handles CONNECTED.
            LiveMeetManager.getInst().joinMeet(call.getMeetId(), false, meetJoinCallback, audioAutoJoinCallback);
        }
    }

    /**
     * 根据回调中的状态进行尝试取消未进行的过程
     *
     * @return true: 取消成功 false:未命中已取消
     */
    private boolean tryCancelCall(ApiCallback<ReconnectableCallSession> apiCallback, final UserCallLog log) {
        // On a hit, apiCallback receives neither onCompleted nor onError. The caller that canceled
        // learns the result only through the ended meet and the log update.
        if (isCallCanceled(apiCallback)) {
            //已被取消，停止继续
            Log.i(TAG, "tryCancelCall: cancel -> {}", apiCallback);
            if (log != null) {
                //更新call log 状态为canceled
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", log);
                // Only flows that have already created a call log pass one in; the update is sent
                // with status code 200, which the log line above calls canceled, and its result is
                // only logged.
                InteractorFactory.getInstance().makeUserCallLogsInteractor().updateCallLog(log, 200, new Interactor.Callback<Void>() {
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
            //结束meet并从已取消的列表中移除
            LiveMeetManager.getInst().leaveOrEndMeet(null);
            // Removing the entry consumes the cancel, so a later check for the same callback hash
            // returns false.
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    /**
     * 判断是否已取消
     */
    private boolean isCallCanceled(ApiCallback<ReconnectableCallSession> apiCallback) {
        // A null callback never counts as canceled, and SparseBooleanArray.get returns false for a
        // hash that was never put.
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    /**
     * 移除取消的回调
     */
    private void removeCanceledCallback(ApiCallback<ReconnectableCallSession> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    /**
     * Marks the call log DECLINED and forwards the result to apiCallback; incomingCall is left as
     * it is until a pushed update shows the declined state.
     */
    public void rejectCall2(Call call, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        CallSessionImpl.updateCallLog3(call, CallState.DECLINED, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (apiCallback != null) {
                    apiCallback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * A non-null listener starts contact search and creates, initializes and subscribes a new
     * call-log interactor, with this object receiving created and updated logs. A null listener
     * tears all of that down and clears every cached call and the session.
     */
    public void setCallListener(CallEvents.Listener listener) {
        this.listener = listener;

        if (this.listener != null) {
            ContactsSearchApi.getInstance().initialize();
            //创建interactor并初始化
            callLogsInteractor = InteractorFactory.getInstance().makeUserCallLogsInteractor();
            callLogsInteractor.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), this);

            //订阅calllog，在服务器端触发updated/add回调
            callLogsInteractor.subscribeCallLogs(new Interactor.Callback<List<UserCallLog>>() {
                // The subscription's own result is not used; changed logs arrive later through
                // onUserCallLogsCreated and onUserCallLogsUpdated.
                @Override
                public void onCompleted(List<UserCallLog> userCallLogs) {

                }

                @Override
                public void onError(int i, String s) {

                }
            });
        } else {
            // Clearing the maps and incomingCall means calls pushed before a new listener starts
            // are treated as unseen.
            ContactsSearchApi.getInstance().cleanup();
            callSession = null;
            incomingCall = null;
            incomingCalls.clear();
            outgoingCalls.clear();
            //回收callloginteractor资源
            if (callLogsInteractor != null) {
                callLogsInteractor.cleanup();
                callLogsInteractor = null;
            }
        }
    }

    /**
     * Merges created logs into the per-id maps. Outgoing logs (type 10) are only cached, and
     * incoming logs (type 20) are also collected. Only the first incoming call is rung, and only
     * while it is INITIALIZED or RINGING. For example, [outgoing A, incoming B ringing, incoming
     * C] caches all three and rings B alone.
     */
    @Override
    public void onUserCallLogsCreated(List<UserCallLog> list) {
        // A null or empty batch is ignored.
        if (list == null || list.isEmpty()) {
            return;
        }
        List<Call> addedCalls = new ArrayList<>();
        Call call = null;
        for (UserCallLog calllog : list) {
            if (calllog == null) {
                continue;
            }
            call = null;
            int callType = calllog.getCallType();
            // 20: 呼入, 10: 呼出
            if (callType == 20) {
                // An existing Call for this id is reused, so a duplicate push adds no second
                // object.
                call = incomingCalls.get(calllog.getCallId());
                if (call == null) {
                    call = new Call(calllog);
                    incomingCalls.put(calllog.getCallId(), call);
                }
                addedCalls.add(call);
                continue;
            }
            // Logs of any other type are neither cached nor reported.
            if (callType == 10) {
                call = outgoingCalls.get(calllog.getCallId());
                if (call == null) {
                    call = new Call(calllog);
                    outgoingCalls.put(calllog.getCallId(), call);
                }
            }
        }

        if (!addedCalls.isEmpty()) {
            // Any further incoming calls in the same batch are cached but not rung.
            call = addedCalls.get(0);
            Log.i(TAG, "onUserCallLogsCreated: call={}", call);
            if (call != null && (call.getCallState() == CallState.INITIALIZED || call.getCallState() == CallState.RINGING)) {
                handleIncomingCall(call);
            }
        }
    }

    /**
     * Does nothing while this client is busy. Otherwise it makes the call the current incoming
     * call, marks its log RINGING and then tells the listener.
     */
    private void handleIncomingCall(final Call call) {
        Log.i(TAG, "handleIncomingCall: begin");
        // ensureNoCallSession may clear a finished session before the meet and active-call checks
        // run.
        if (!ensureNoCallSession() || LiveMeetManager.isMeetInProgress() || LiveMeetManager.getInst().isCallActive()) {
            Log.w(TAG, "handleIncomingCall: already in a call/meet!");
            return;
        }
        // Only one call rings at a time; a second incoming call is logged and dropped while
        // incomingCall is set.
        if (incomingCall == null) {
            Log.i(TAG, "handleIncomingCall: received a new call");
            incomingCall = call;
            CallSessionImpl.updateCallLog3(call, CallState.RINGING, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "handleIncomingCall: completed");
                    if (listener != null) {
                        listener.onCallsReceived(Arrays.asList(call));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "handleIncomingCall: errorCode={}, message={}", errorCode, message);
                    // If the RINGING update fails but the call already shows RINGING, the listener
                    // is still told, so the call rings anyway.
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
     * Merges updated logs into the per-id maps and collects both incoming and outgoing calls. It
     * frees incomingCall once its call reaches a terminal state. For the call of the current
     * session, it forwards state changes, ends the meet when this client hosts it and drops the
     * session when the call finishes. The listener gets the whole batch at the end.
     */
    @Override
    public void onUserCallLogsUpdated(List<UserCallLog> list) {
        if (list == null || list.isEmpty()) {
            //空更新
            return;
        }
        List<Call> updatedCalls = new ArrayList<>();
        Call call = null;
        for (UserCallLog calllog : list) {
            if (calllog == null) {
                continue;
            }
            call = null;
            int callType = calllog.getCallType();
            if (callType == 20) {
                call = incomingCalls.get(calllog.getCallId());
                if (call == null) {
                    call = new Call(calllog);
                    incomingCalls.put(calllog.getCallId(), call);
                }
                updatedCalls.add(call);
            } else if (callType == 10) {
                call = outgoingCalls.get(calllog.getCallId());
                if (call == null) {
                    call = new Call(calllog);
                    outgoingCalls.put(calllog.getCallId(), call);
                }
                updatedCalls.add(call);
            }
            // Logs of a type other than 10 or 20 leave call null and are skipped.
            if (call == null) {
                continue;
            }

            CallState state = call.getCallState();

            // Any of these five states ends the ringing call, so a new incoming call can ring
            // afterwards.
            if (incomingCall != null && incomingCall.equals(call)
                    && (state == CallState.CANCELED || state == CallState.DECLINED || state == CallState.NO_ANSWER || state == CallState.ENDED || state == CallState.FAILED)) {
                //当前接受的call状态终止，应该重置对应的接收的call
                incomingCall = null;
            }

            //是否与当前调用的call session的call同一个
            boolean isLastCallSession = (callSession != null) && call.equals(callSession.getCall());

            // Matching uses Call.equals against the session's call, so reusing Call objects from
            // the maps keeps this check reliable.
            Log.i(TAG, "onUserCallLogsUpdated: call={}, isLastCallSession={}", call, isLastCallSession);

            //条件1: 为本地当前session的call
            if (isLastCallSession) {
                // Only UC calls get these notifications, and a FAILED state sends none.
                if (call.isUcCall()) {
                    //对于uc call的推送(call log的推送)来说，进行对应的调用方法的callback调用
                    if (state == CallState.ENDED) {
                        CallSessionImpl.notifyCallStatus(call, CallState.ENDED);
                    } else if (state == CallState.DECLINED) {  //call-declined
                        CallSessionImpl.notifyCallStatus(call, CallState.DECLINED);
                    } else if (state == CallState.CANCELED) { //call-canceled
                        CallSessionImpl.notifyCallStatus(call, CallState.CANCELED);
                    } else if (state == CallState.FAILED) { //call-failed
                        //失败状态不通知
                    } else if (state == CallState.NO_ANSWER) { //call-missed
                        CallSessionImpl.notifyCallStatus(call, CallState.NO_ANSWER);
                    }
                }

                // The meet is ended only when this client hosts it and it is still active, so a
                // call that finishes while another party hosts the meet does not end it for
                // everyone.
                if (state.isFinished() && callSession.isMeetActive() && LiveMeetManager.getInst().isHost()) {
                    //若本地已结束call session，则也结束后台的meet
                    Log.i(TAG, "onUserCallLogsUpdated: end background meet");
                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                }

                // Clearing the finished session lets the next startPbxCall or incoming call pass
                // ensureNoCallSession.
                if (state.isFinished()) {
                    //call结束
                    callSession = null;
                }
            }
        }

        if (this.listener != null) {
            // The listener also gets outgoing updates, and it gets an empty list when every entry
            // was null or of an unknown type.
            listener.onCallsUpdated(updatedCalls);
        }
    }

    /**
     * Deleted call logs cause no change here.
     */
    @Override
    public void onUserCallLogsDeleted(List<UserCallLog> list) {

    }

    /**
     * Returns true when no session is stored or its meet is no longer in progress. In the second
     * case it also clears callSession, and incomingCall when that is the session's call, so
     * callers use it both as a check and as a cleanup.
     */
    private boolean ensureNoCallSession() {
        if (callSession == null) {
            return true;
        }

        MeetSession2 meetSession = callSession.getMeetSession();
        if (meetSession != null && meetSession.getMeet2() != null && meetSession.getMeet2().isInProgress()) {
            Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
            return false;
        }

        Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
        if (incomingCall != null && incomingCall.equals(callSession.getCall())) {
            Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
            incomingCall = null;
        }

        callSession = null;
        return true;
    }
}
