/*
 * Runs the audio call flow on top of LiveMeetManager. startCall picks the binder the call is
 * linked to, either from the call config or by checking for a private chat with the peer. It then
 * starts a meet, waits for audio auto-join, queries the meet's binder and gives the caller an
 * AudioCallSessionImpl. joinCall joins an existing meet and builds the session from that meet once
 * audio is joined. Cancelling works through a shared set of callback hash codes that cancelCall
 * marks and that each asynchronous step checks, leaving the meet instead of going on. Failures go
 * to the ApiCallback, and after audio join fails the meet is left as well.
 */
package com.belrazo.binder.ui.call.mxaudio;

import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.AudioCallSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.util.Log;

public class AudioCallModel implements CallModel {

    private static final String TAG = "AudioCallModel";

    /**
     * Keys are ApiCallback hashCode values and a true entry means that callback's call was
     * cancelled; a step that acts on an entry deletes it, and callbacks with equal hashes share
     * one entry.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    /**
     * The callback is not completed when the meet starts; completion waits for audio auto-join and
     * the binder query in queryMeet2.
     */
    private void startMeet2(final CallConfig callConfig, final MxSessionProvider.MxSessionConfig sessionConfig, final User peerUser, final UserBinder userBinder, final ApiCallback<CallSession> apiCallback) {

        LiveMeetManager.OnMeetStartCallback onMeetStartCallback = new LiveMeetManager.OnMeetStartCallback() {
            @Override
            public void onMeetStarted(String meetId) {
                Log.d(TAG, "onMeetStarted: completed");
                // The result is not checked here, so the meet flags below are set whether or not
                // the call was cancelled.
                tryCancelCall(apiCallback);
                if (callConfig != null) {
                    // apply the audio/video flags from the call config.
                    LiveMeetManager.getInst().setMeetFlags(callConfig.isAudioOn, callConfig.isVideoOn);
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };
        LiveMeetManager.OnAudioAutoJoinCallback onAudioAutoJoinCallback = new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                Log.d(TAG, "onAudioAutoJoined: completed");
                if (tryCancelCall(apiCallback)) {
                    return;
                }

                // Uses the id of the meet now held by LiveMeetManager, since the start callback's
                // meetId is not kept.
                queryMeet2(peerUser, LiveMeetManager.getInst().getMeetId(), apiCallback);
            }

            @Override
            public void onAudioAutoJoinFailed(SessionError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err=", err);
                if (apiCallback != null) {
                    apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                // Audio failed after the meet was started, so the meet is left or ended once the
                // error is reported.
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        };

        // The record flag is copied only when both configs exist.
        if (sessionConfig != null && callConfig != null) {
            sessionConfig.autoRecordEnabled = callConfig.isRecordOn;
        }

        // With no binder an unscheduled meet is started; otherwise the meet is started as a
        // scheduled meet on that binder.
        if (userBinder == null) {
            LiveMeetManager.getInst().startMeet(sessionConfig, null, true, onMeetStartCallback, onAudioAutoJoinCallback);
        } else {
            LiveMeetManager.getInst().startScheduledMeet(userBinder, sessionConfig, onMeetStartCallback, onAudioAutoJoinCallback);
        }
    }

    /**
     * On a cancelled callback this leaves or ends the meet, removes the mark and returns true so
     * the caller stops; otherwise it changes nothing.
     */
    private boolean tryCancelCall(ApiCallback<CallSession> apiCallback) {
        if (isCallCanceled(apiCallback)) {
            LiveMeetManager.getInst().leaveOrEndMeet(null);
            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", apiCallback);
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    private void queryMeet2(final User peerUser, String meetId, final ApiCallback<CallSession> apiCallback) {
        // Fetches the binder behind the meet so the meet, meet session and call session are all
        // built from the same data.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.d(TAG, "queryMeet: success.");
                if (tryCancelCall(apiCallback)) {
                    return;
                }
                MeetImpl meet = new MeetImpl(userBinder);
                MeetSessionImpl session = new MeetSessionImpl(userBinder);
                AudioCallSessionImpl callSession = new AudioCallSessionImpl(peerUser, meet, session);

                apiCallback.onCompleted(callSession);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
                apiCallback.onError(errorCode, errorMessage);
                // A failed query leaves or ends the meet after reporting the error.
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        });
    }

    /**
     * A null callback never counts as cancelled, and a hash that was never marked reads as false.
     */
    private boolean isCallCanceled(ApiCallback<CallSession> apiCallback) {
        if (apiCallback == null) return false;
        return canceledCallbacks.get(apiCallback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.d(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    @Override
    public void startCall(final UserBinder originalBinder, final User peerUser, final String meetTopic, final CallConfig callConfig, final
ApiCallback<CallSession> apiCallback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", peerUser, apiCallback);

        final MxSessionProvider.MxSessionConfig sessionConfig = new MxSessionProvider.MxSessionConfig();
        // An empty or null topic is replaced by the _Meet string filled with the current user's
        // first name.
        if (StringUtils.isEmpty(meetTopic)) {
            String defaultTopic = ApplicationDelegate.getString(R.string._Meet, UserNameUtil.getFirstName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
            sessionConfig.topic = defaultTopic;
        } else {
            sessionConfig.topic = meetTopic;
        }
        sessionConfig.isAudioCall = true;
        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", peerUser);

        // With an original binder in the config the private-chat check is skipped and that
        // binder's id is used; startMeet2 still receives the originalBinder parameter.
        if (callConfig != null && callConfig.originalBinder != null) {
            sessionConfig.originalBinderId = callConfig.originalBinder.getBinderId();
            startMeet2(callConfig, sessionConfig, peerUser, originalBinder, apiCallback);
        } else {
            // Defaults to true when there is no config; otherwise autoCreateBinder from the config
            // is passed to the chat check.
            boolean privateChat = true;
            if (callConfig != null) {
                privateChat = callConfig.autoCreateBinder;
            }
            CallSessionImpl.checkPrivateChatExisting(peerUser, privateChat, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    Log.d(TAG, "checkPrivateChatExisting: completed");
                    // No meet exists yet at this step, so cancelling only needs the mark removed,
                    // not a leave call.
                    if (isCallCanceled(apiCallback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(apiCallback);
                        return;
                    }

                    // A null binder leaves originalBinderId as it was.
                    if (userBinder != null) {
                        sessionConfig.originalBinderId = userBinder.getBinderId();
                    }

                    startMeet2(callConfig, sessionConfig, peerUser, originalBinder, apiCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errorCode, errorMessage);
                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public void joinCall(final Meet meet, final ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.OnMeetJoinCallback onMeetJoinCallback = new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                Log.d(TAG, "joinCall() success.");
                tryCancelCall(apiCallback);
            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {

            }
        };
        LiveMeetManager.OnAudioAutoJoinCallback onAudioAutoJoinCallback = new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                Log.d(TAG, "onAudioAutoJoined");
                if (tryCancelCall(apiCallback)) {
                    return;
                }
                // The meet must be a MeetImpl for this cast; the call session gets a null peer
                // because none is known when joining.
                MeetSessionImpl session = new MeetSessionImpl(((MeetImpl) meet).getUserBinder());
                AudioCallSessionImpl callSession = new AudioCallSessionImpl(null, meet, session);
                apiCallback.onCompleted(callSession);
            }

            @Override
            public void onAudioAutoJoinFailed(SessionError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err", err);
                if (apiCallback != null) {
                    apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        };
        // meet must be non-null, as its id is read at once.
        LiveMeetManager.getInst().joinMeet(meet.getID(), true, onMeetJoinCallback, onAudioAutoJoinCallback);
    }

    @Override
    public void rejectCall(Meet meet, ApiCallback<Void> apiCallback) {

    }

    @Override
    public void cancelCall(int callbackHash) {
        // A running meet is left straight away; the mark below still lets any pending asynchronous
        // step stop when it checks.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "cancelCall: meet existing, end directly!");
            LiveMeetManager.getInst().leaveOrEndMeet(null);
        }

        Log.d(TAG, "cancelCall: callbackHash={}", callbackHash);
        canceledCallbacks.put(callbackHash, true);
    }
}
