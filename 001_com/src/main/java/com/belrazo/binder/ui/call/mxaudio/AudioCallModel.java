/*
 * Implements call start, join and cancel on top of LiveMeetManager. Starting looks up or creates a
 * 1-on-1 chat with the peer, starts an audio meet, using that binder id when one is found, waits
 * for audio auto-join, queries the meet and hands a MeetCallController to the caller; joining
 * joins the given meet and builds the controller directly from it. Cancellation is recorded by
 * callback hash in canceledCallbacks, and each async step checks it, so a canceled request ends
 * the meet and drops its entry instead of completing.
 */
package com.belrazo.binder.ui.call.mxaudio;

import android.util.SparseBooleanArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.CallModel;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.impl.MeetCallController;
import com.belrazo.sdk2.meet.impl.MeetSessionImpl;
import com.belrazo.util.Log;

public class AudioCallModel implements CallModel {
    private static final String TAG = AudioCallModel.class.getSimpleName();

    /**
     * Keys are the hashes passed to cancelCall, while lookups use apiCallback.hashCode(), so the
     * hash given to cancelCall must be that callback's hashCode() for cancellation to take effect.
     * Entries are deleted once an async step notices them.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

    @Override
    public void startCall(User user, final ApiCallback<CallSession> apiCallback) {
        Log.i(TAG, "startCall() called with: user = {}, apiCallback = {}", user, apiCallback);

        final MxSessionProvider.MxSessionConfig config = new MxSessionProvider.MxSessionConfig();
        // The meet topic is built from the current user's first name through the _Meet string
        // resource.
        String topic = ApplicationDelegate.getString(R.string._Meet,
                UserNameUtil.getFirstName((UserObject)MyProfileInteractorImpl.getInstance().getCurrentUser()));
        config.topic = topic;
        config.isAudioCall = true;

        LiveMeetManager.getInst().setMeetFlags(true, false);

        // look up an existing 1 on 1 binder with the peer before starting the meet
        UserObject peerUser = user != null ? ((UserImpl) user).getUserObject() : null;
        // Only a UserImpl peer is supported, since its UserObject supplies the user id for the
        // chat lookup; a null user ends at the -3000 error below.
        if(peerUser != null) {
            Log.i(TAG, "startCall: check existing 1 on 1 binder");

            CallSessionImpl.retrieveOrStartPrivateChat(peerUser.getUserId(), new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    Log.i(TAG, "checkPrivateChatExisting: completed");

                    // Canceled while the chat lookup ran: no meet exists yet, so only the entry is
                    // removed and the caller gets no callback.
                    if (isCallCanceled(apiCallback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(apiCallback);
                        return;
                    }

                    // Without an existing chat binder the meet still starts, just with no
                    // originalBinderId in the config.
                    if(binder != null) {
                        Log.i(TAG, "startCall: 1 on 1 binder existing");
                        config.originalBinderId = binder.getBinderId();
                    } else {
                        Log.w(TAG, "startCall: 1 on 1 binder not existing");
                    }

                    Log.i(TAG, "checkPrivateChatExisting: completed");

                    // Of the two callbacks, meet start reports only failures; success reaches the
                    // caller later, from the audio auto-join callback.
                    LiveMeetManager.getInst().startMeet(config, null, false,
                            new LiveMeetManager.OnMeetStartCallback() {
                                @Override
                                public void onMeetStarted(String meetId) {
                                    Log.i(TAG, "onMeetStarted: completed");
                                    // A cancel that came in before the meet started ends the meet
                                    // here.
                                    cancelIfRequested(apiCallback);
                                }

                                @Override
                                public void onMeetStartFailed(int errCode, String errMsg) {
                                    Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                                    if (apiCallback != null) {
                                        apiCallback.onError(errCode, errMsg);
                                    }
                                }
                            }, new LiveMeetManager.OnAudioAutoJoinCallback() {
                                @Override
                                public void onAudioAutoJoined() {
                                    Log.i(TAG, "onAudioAutoJoined: completed");

                                    if (cancelIfRequested(apiCallback)) {
                                        return;
                                    }

                                    // The meet id is read back from LiveMeetManager, then the meet
                                    // is queried to build the session.
                                    queryMeetForCall(user, LiveMeetManager.getInst().getMeetId(), apiCallback);
                                }

                                @Override
                                public void onAudioAutoJoinFailed(SessionError err) {
                                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}",
                                            err.getErrorCode(), err.getErrorMessage());
                                    if (apiCallback != null) {
                                        apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                                    }

                                    // After reporting the error the partly started meet is left or
                                    // ended so it does not keep running.
                                    LiveMeetManager.getInst().leaveOrEndMeet(null);
                                }
                            });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errorCode, message);
                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, message);
                    }
                }
            });

        } else {
            if (apiCallback != null) {
                // -3000 with "No peer user info." is the error for a missing peer; no meet is
                // started.
                apiCallback.onError(-3000, "No peer user info.");
            }
        }
    }

    /**
     * Shared check for each async step: when the callback's hash is marked canceled it leaves or
     * ends the meet, clears the entry and returns true so the caller stops. Example: cancelCall(h)
     * with h = apiCallback.hashCode() runs before onAudioAutoJoined fires; the check finds h, ends
     * the meet, deletes h, and onCompleted is never called.
     */
    private boolean cancelIfRequested(ApiCallback<CallSession> apiCallback) {
        if (isCallCanceled(apiCallback)) {
            LiveMeetManager.getInst().leaveOrEndMeet(null);
            Log.i(TAG, "tryCancelCall: cancel -> apiCallback={}", apiCallback);
            removeCanceledCallback(apiCallback);
            return true;
        }
        return false;
    }

    private void queryMeetForCall(final User peerUser, String meetId, final ApiCallback<CallSession> apiCallback) {
        // apiCallback is used without a null check in both branches, so callers must pass a
        // non-null callback on this path.
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder object) {
                Log.i(TAG, "queryMeet: success.");

                if (cancelIfRequested(apiCallback)) {
                    return;
                }

                // The queried binder is wrapped as a Meet, given a MeetSession2, and combined with
                // the peer into a MeetCallController that the caller receives as its CallSession.
                Meet meet = new MeetImpl(object);
                MeetSession2 meetSession = new MeetSessionImpl(meet);
                CallSession session = new MeetCallController(peerUser, meet, meetSession);
                apiCallback.onCompleted(session);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, message);
                // The meet is left or ended after the error so a failed query leaves no running
                // meet.
                apiCallback.onError(errorCode, message);

                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        });
    }

    /**
     * ------------
     * join call
     * ------------
     */
    @Override
    public void joinCall(final Meet meet, final ApiCallback<CallSession> apiCallback) {
        LiveMeetManager.getInst().setMeetFlags(true, false);

        LiveMeetManager.OnMeetJoinCallback meetJoinCallback = new LiveMeetManager.OnMeetJoinCallback() {
            @Override
            public void onMeetJoined(String meetId) {
                Log.i(TAG, "joinCall() success.");
                // Join success itself is not reported; the caller completes from the audio
                // auto-join callback.
                cancelIfRequested(apiCallback);
            }

            @Override
            public void onMeetJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        };

        LiveMeetManager.OnAudioAutoJoinCallback audioAutoJoinCallback = new LiveMeetManager.OnAudioAutoJoinCallback() {
            @Override
            public void onAudioAutoJoined() {
                Log.i(TAG, "onAudioAutoJoined");

                if (cancelIfRequested(apiCallback)) {
                    return;
                }

                MeetSession2 meetSession = new MeetSessionImpl(meet);
                // A joined call passes null as the peer and uses the meet as given, with no query.
                CallSession session = new MeetCallController(null, meet, meetSession);
                apiCallback.onCompleted(session);
            }

            @Override
            public void onAudioAutoJoinFailed(SessionError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}",
                        err.getErrorCode(), err.getErrorMessage());
                if (apiCallback != null) {
                    apiCallback.onError(err.getErrorCode(), err.getErrorMessage());
                }

                LiveMeetManager.getInst().leaveOrEndMeet(null);
            }
        };

        // meet must be non-null, since its ID is read here; both callbacks report to the same
        // apiCallback.
        LiveMeetManager.getInst().joinMeet(meet.getID(), false,
                meetJoinCallback, audioAutoJoinCallback);
    }

    @Override
    public void rejectCall(Meet meet, ApiCallback<Void> apiCallback) {

    }

    @Override
    public void cancelCall(int callbackHash) {

        // An in-progress meet is ended at once; the hash is still recorded so callbacks still
        // pending for that request stop instead of completing.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "cancelCall: meet existing, end directly!");
            LiveMeetManager.getInst().leaveOrEndMeet(null);
        }

        Log.i(TAG, "cancelCall: callbackHash={}", callbackHash);

        canceledCallbacks.put(callbackHash, true);
    }

    private boolean isCallCanceled(ApiCallback<CallSession> apiCallback) {
        // A null callback is never canceled; SparseBooleanArray.get returns false for hashes never
        // put.
        return apiCallback != null && canceledCallbacks.get(apiCallback.hashCode());
    }

    private void removeCanceledCallback(ApiCallback<CallSession> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

}
