/*
 * Runs one live meeting session on top of a LiveSessionInteractor that init creates. This object
 * registers itself as the interactor's session, roster and component-status listener, so
 * interactor events come back through the on* methods and are passed on to the app's listeners.
 * Each media feature (chat, VoIP audio, video, screen share, file presenting, co-browse) is a
 * provider kept in its own field and in the components list: join or start methods create it at
 * most once at a time, and the reset helpers clean it up and drop it. Session-wide actions such as
 * recording, muting and roster tags go out as JsonRequest objects through MxBinderSdk, or through
 * the audio provider when one exists. The sessionValid flag, set from outside through
 * setSessionValid, gates most public calls, and cleanup releases everything.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.chat.ChatProviderImpl;
import com.belrazo.meetsdk.cobrowse.CoBrowseProviderImpl;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProviderImpl;
import com.belrazo.meetsdk.video.MxVideoProvider;
import com.belrazo.meetsdk.video.MxVideoProviderImp;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three listener interfaces are how the interactor calls back into this object: init passes
 * this instance to impl.init and to setOnComponentStatusListener, so the on* methods below run on
 * interactor events rather than on direct app calls.
 */
public class MxSessionCoreImpl extends MxSession implements MxSessionProvider,
        LiveSessionInteractor.OnLiveSessionEventListener,
        LiveSessionInteractor.OnSessionRosterEventsListener,
        LiveSessionInteractor.ComponentStatusListener {
    private static final String TAG = "MxSessionProvider";
    private ChatProviderImpl chatProvider;
    private AudioProviderImpl audioProvider;
    private MxVideoProviderImp videoProvider;
    private MxScreenShareProviderImpl screenShareProvider;
    private FilePresentingProviderImpl filePresentingProvider;
    private CoBrowseProviderImpl coBrowseProvider;
    /**
     * Starts false and is changed by setSessionValid and cleanup; while it is false most public
     * operations fail with error 259 or return empty or null values, so the owner must set it once
     * the session is usable.
     */
    private boolean sessionValid = false;
    private Context context;
    /**
     * Holds the providers that are currently alive, in creation order; every reset helper removes
     * its provider from here, and the reconnect callbacks iterate this list, so a provider that is
     * not added here never hears disconnect, reconnect or timeout events.
     */
    private ArrayList<MxComponent> components = new ArrayList<>();
    /**
     * Set true by endSession and quitSession before they ask the interactor to end or leave;
     * onSessionEnded checks it and then skips the app listeners, so an end this client asked for
     * is not reported a second time by the interactor's own event.
     */
    private boolean sessionEndHandled = false;
    private OnSessionEventListener sessionListener;
    private OnLifeCycleEventListener lifeCycleListener;
    private OnRosterRoleChangedListener rosterRoleListener;
    private MxSessionEventListener mxSessionEventListener;
    /**
     * Makes onSessionUpToDate fire once per instance: init sets it false and onSessionUpdated sets
     * it true the first time it reaches an MxSessionEventListener, and nothing shown resets it
     * afterwards.
     */
    private boolean meetInfoUpdated;
    /**
     * True while an endMeet or leaveMeet request waits for the interactor's answer; both the
     * success and the error callback of that request clear it, cleanup clears it too, and isEnding
     * exposes it to other classes.
     */
    private boolean ending;
    /**
     * Record whether audio or video was joined at least once; joinAudioWithVoip and joinVideo set
     * them true before the provider is created, cleanup sets them false, and the public setters
     * can change them from outside, while the left listeners leave them unchanged.
     */
    private boolean onceJoinedAudio = false;
    private boolean onceJoinedVideo = false;
    /**
     * Package-visible and created in init; cleanup sets it to null, which is why most getters
     * below check it before use and return false, null or an empty value without it.
     */
    LiveSessionInteractor interactor;
    /**
     * Parked here by joinSession once start or join succeeds, then completed with the session key
     * and cleared by onSessionReady, so the caller's success arrives only when the interactor
     * reports the session ready rather than when the request returns.
     */
    private ApiCallback<String> joinCallback;
    private MxBinderSdk binderSdk;

    /**
     * construct function for MxSessionProvider name space
     * context, the context passed in functions of MxSessionProvider set methods
     */
    public MxSessionCoreImpl(Context context, MxBinderSdk binderSDK, String key) {
        Log.i(TAG, "MxSessionCoreImpl context=" + context);
        this.context = context;

        // All interactor wiring happens in init, so the instance can take join calls and receive
        // interactor events as soon as construction returns.
        init(binderSDK);
    }

    /**
     * Creates a fresh LiveSessionInteractorImpl, passes it the SDK and this object as its two
     * listeners, then registers this object for component status too. It also resets
     * meetInfoUpdated and hooks MXTracer server logs into the interactor, a hook that cleanup
     * removes again.
     */
    private void init(MxBinderSdk binderSDK) {
        Log.w(TAG, "init sdk=" + binderSDK);
        binderSdk = binderSDK;
        interactor = new LiveSessionInteractorImpl();
        // The cast is needed because the three-argument init belongs to the implementation class,
        // not to the LiveSessionInteractor interface the field is typed with.
        LiveSessionInteractorImpl impl = (LiveSessionInteractorImpl) interactor;
        impl.init(binderSDK, this, this);

        interactor.setOnComponentStatusListener(this);
        meetInfoUpdated = false;

        // The listener is installed on MXTracer statically and reads the interactor field on every
        // log line; cleanup removes it before nulling the interactor, so tracer output stops being
        // forwarded once the session is torn down.
        MXTracer.setServerLogListener(new OnServerLogListener() {
            @Override
            public void onOutputServerLog(String tag, int level, String msg) {
                interactor.postServerLog(tag, msg);
            }
        });
    }

    /**
     * Sends SET_RECORDING_STATE for the session binder with a fresh random request id and the
     * enum's value. On success the caller's callback runs first; then, if a co-browse provider
     * exists and this user is presenter, STARTED or RESUMED start co-browse recording and STOPPED
     * or PAUSED stop it, keeping co-browse recording in step with the meeting. A finished failed
     * request is logged and reported with code 1795 and the server's description; responses that
     * are neither successful nor done are ignored here.
     */
    private void setRecordingState(final MxRecordingStatus state, final ApiCallback<Void> callback) {

        JsonRequest req = new JsonRequest("SET_RECORDING_STATE");
        req.setObjectId(interactor.getBinderId());
        // A random UUID gives every request its own id, so repeated calls with the same state are
        // still distinct requests.
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("state", state.value());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                // Success is checked before isRequestDone, so a response that is both successful
                // and done is handled only as success; a response that is neither falls through
                // both branches with no callback.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    // isPresenter asks the interactor each time, so the co-browse recording
                    // follows whoever is presenter when the response arrives, not when the request
                    // was sent.
                    if (coBrowseProvider != null && isPresenter()) {
                        switch (state) {
                            case STARTED:
                            case RESUMED:
                                coBrowseProvider.startRecording(null);
                                break;

                            case STOPPED:
                            case PAUSED:
                                coBrowseProvider.stopRecording(null);
                                break;
                        }
                    }
                } else if (response.isRequestDone()) {
                    postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                    Log.e(TAG, "Failed to set recording status and error code is " + response
                            .getErrorCode() + ", error message is " + response
                            .getErrorDescription());

                    if (callback != null) {
                        // The caller receives the fixed code 1795 together with the server's error
                        // description, while the server's own error code appears only in the local
                        // log line above.
                        callback.onFailed(SessionErrorImp.getError(1795,
                                response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "setRecordingState failed. response=" + response);
                    }

                }
            }
        });
    }

    /**
     * Used by quitSession before leaving the meeting: every existing provider is told to quit with
     * no callback, and chat, audio, video, file presenting and co-browse are then dropped. The
     * components list is emptied at the end, so reconnect events no longer reach any provider
     * after a quit.
     */
    private void quitComponents() {
        postServerLog(TAG, "quitComponents");
        if (chatProvider != null) {
            chatProvider.quitChat(null);
            chatProvider = null;
        }
        if (audioProvider != null) {
            audioProvider.quitVoip(null);
            audioProvider = null;
        }
        if (videoProvider != null) {
            videoProvider.quitVideo(null);
            videoProvider = null;
        }
        if (screenShareProvider != null) {
            screenShareProvider.quitShare(null);
        }

        if (filePresentingProvider != null) {
            filePresentingProvider.quitShare(null);
            filePresentingProvider = null;
        }

        if (coBrowseProvider != null) {
            coBrowseProvider.quitCoBrowse(null);
            // Co-browse is the one provider here that also gets cleanup after quitting, which
            // matches what resetCoBrowseProvider does for it elsewhere.
            coBrowseProvider.cleanup();
            coBrowseProvider = null;
        }

        components.clear();
        chatProvider = null;
        audioProvider = null;
        videoProvider = null;
        filePresentingProvider = null;
    }

    /**
     * Reports a finished end or leave: the lifecycle listener hears onSessionEnded first, then the
     * caller's callback completes with null; either may be absent.
     */
    private void notifySessionEnded(ApiCallback<Void> callback) {
        if (lifeCycleListener != null) {
            lifeCycleListener.onSessionEnded();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Ends the meeting for everyone through interactor.endMeet, after resetting any co-browse
     * provider. With an interactor it marks the end as handled locally, sets ending and detaches
     * the save-files listener before the request; success clears ending and notifies listeners and
     * callback. On error it clears ending, gives the lifecycle listener a GhostSession built from
     * true, the current time and the session key, and fails the callback with the interactor's
     * code and message.
     */
    private void endSession(final ApiCallback<Void> callback) {
        resetCoBrowseProvider();

        if (interactor != null) {
            postServerLog(TAG, "endSession callback=" + callback);
            // Setting this before endMeet means the interactor's later onSessionEnded event is
            // swallowed, so listeners hear about the end once, through notifySessionEnded.
            sessionEndHandled = true;
            ending = true;

            Log.i(TAG, "endSession: remove OnSaveMeetFilesListener");
            // The save-files listener is removed before the request, so no save-files callback
            // reaches the old listener while the meeting is being ended.
            interactor.setSaveMeetFilesListener(null);

            Log.i(TAG, "endSession: mIsEnding={}", ending);
            interactor.endMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean data) {
                    Log.i(TAG, "endMeet: completed");

                    ending = false;
                    notifySessionEnded(callback);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + i + " message=" + s);
                    ending = false;

                    if (lifeCycleListener != null) {
                        // Here the GhostSession is built with true, while quitSession builds one
                        // with false, so the lifecycle listener can tell a failed end from a
                        // failed leave.
                        GhostSession ghostSession = new GhostSession(true,
                                System.currentTimeMillis(), interactor.getSessionKey());
                        lifeCycleListener.onSessionEndFailed(ghostSession, i, s);
                    }

                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(i, s));
                    }
                }
            });
        } else {
            // Without an interactor the end is still reported as done, so a caller waiting on the
            // callback is never left hanging.
            notifySessionEnded(callback);
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    /**
     * Maps a raw interactor state to the public enum: STOPPED gives None, STARTED or RESUMED give
     * Started, PAUSED gives Paused, and any other value keeps the None default. For example a
     * state that valueOf maps to RESUMED is reported as Started, so the app cannot tell a resumed
     * recording from a fresh one through this status.
     */
    private RecordingStatus toRecordingStatus(int state) {
        RecordingStatus status = RecordingStatus.None;

        if (MxRecordingStatus.valueOf(state) == MxRecordingStatus.STOPPED) {
            status = RecordingStatus.None;
        } else if (MxRecordingStatus.valueOf(state) == MxRecordingStatus.RESUMED || MxRecordingStatus.valueOf(state) == MxRecordingStatus.STARTED) {
            status = RecordingStatus.Started;
        } else if (MxRecordingStatus.valueOf(state) == MxRecordingStatus.PAUSED) {
            status = RecordingStatus.Paused;
        }
        return status;
    }

    /**
     * Runs every reset helper, each of which does nothing when its field is already null, so this
     * works after some providers have left on their own. Called only from cleanup in this class.
     */
    private void clearComponents() {
        Log.w(TAG, "clearComponentsBeforeFinish");
        postServerLog(TAG, "clearComponentsBeforeFinish ");

        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFileShareProvider();
        resetCoBrowseProvider();
    }

    /**
     * Copies the audio provider's view of this participant's VoIP status into the roster, or null
     * when this client has no audio provider, so roster events carry audio state only while this
     * client is in VoIP. onRosterEnter and onRosterUpdate call it before the app listener sees the
     * participant.
     */
    private void updateVoipStatus(SessionRoster roster) {

        Log.d(TAG, "updateVoipStatusFromComponent according to mAudioProvider=" + audioProvider);
        if (audioProvider != null) {
            Participant.VoipStatus status = audioProvider.getAudioStatus(roster.getParticipantId());
            postServerLog(TAG, "updateVoipStatusFromComponent newStatus=" + status);

            roster.updateAudioComponentStatus(status);
        } else {
            roster.updateAudioComponentStatus(null);
        }
    }

    /**
     * Same pattern as the other reset helpers: take the provider out of components, call its
     * cleanup, then drop the field. It runs on the VoIP left event, on a failed join and from
     * clearComponents; once the field is null a new joinAudioWithVoip can create a provider again.
     */
    private void resetVoipProvider() {
        Log.w(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        postServerLog(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);

        if (audioProvider != null) {
            components.remove(audioProvider);
            audioProvider.cleanup();
            audioProvider = null;
        }
    }

    /**
     * Resets chat in the same way; it runs on the chat-left event, after a failed joinChat and
     * from clearComponents, which lets joinChat pass its duplicate check again.
     */
    private void resetChatProvider() {
        if (chatProvider != null) {
            components.remove(chatProvider);
            chatProvider.cleanup();
            chatProvider = null;
        }
    }

    /**
     * Resets video in the same way; it runs on the video-left event, after a failed joinVideo and
     * from clearComponents.
     */
    private void resetVideoProvider() {
        Log.i(TAG, "resetVideoProvider mVideoProvider=" + videoProvider);

        if (videoProvider != null) {
            components.remove(videoProvider);
            videoProvider.cleanup();
            videoProvider = null;
        }
    }

    /**
     * Resets screen share in the same way; it runs when the provider reports the share stopped,
     * after a failed start or join and from clearComponents, and clears the 514 duplicate check
     * for both start and join.
     */
    private void resetScreenShareProvider() {
        Log.i(TAG, "resetScreenShareProvider mSShareProvider=" + screenShareProvider);
        if (screenShareProvider != null) {
            components.remove(screenShareProvider);
            screenShareProvider.cleanup();
            screenShareProvider = null;
        }
    }

    /**
     * Resets file presenting in the same way; besides the stop and failure paths,
     * onComponentStarted calls it when someone other than this user starts a share.
     */
    private void resetFileShareProvider() {
        Log.i(TAG, "resetFileShareProvider mFilePresentingProvider=" + filePresentingProvider);
        if (filePresentingProvider != null) {
            components.remove(filePresentingProvider);
            filePresentingProvider.cleanup();
            filePresentingProvider = null;
        }
    }

    /**
     * Resets co-browse in the same way; it runs on disconnect, on a failed start or join, on a
     * CoBrowse stopped event, before endSession and from clearComponents.
     */
    private void resetCoBrowseProvider() {
        Log.d(TAG, "resetCoBrowseProvider mCoBrowseProvider=" + coBrowseProvider);
        if (coBrowseProvider != null) {
            components.remove(coBrowseProvider);
            coBrowseProvider.cleanup();
            coBrowseProvider = null;
        }
    }

    /**
     * Posts the local participant's name, email and host, presenter and guest flags to the server
     * log, returning silently when there is no interactor or no own roster yet. onSessionReady
     * calls it once the session is up.
     */
    private void logUserInfo() {
        if (interactor == null) {
            return;
        }
        SessionRoster myRoster = (SessionRoster) interactor.getMyRoster();
        if (myRoster == null) {
            return;
        }
        postServerLog("User Info", "name:" + myRoster.getName()
                + " email:" + myRoster.getEmail()
                + " isHost:" + myRoster.isHost()
                + " isPresenter:" + myRoster.isPresenter()
                + " isGuest:" + myRoster.isAnonymous());
    }

    /**
     * check call of v2 APIs is in main thread or not
     */
    private boolean isNotInMainThread(String msg, ApiCallback<Void> callback) {
        // A true result means the call is on the wrong thread: the callback, if any, fails with
        // error 5 and the caller should return at once, which is how the main-thread-only APIs
        // below use it.
        if (!MxSessionManager.isInMainThread()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(5));
            }
            Log.e(TAG, msg);
            return true;
        }
        return false;
    }

    /**
     * posts the message to the server log and writes it locally;
     * level 200 is error, 300 warning, 400 info and 500 debug
     */
    private void logWithLevel(int level, String msg) {
        postServerLog(TAG, msg);
        // Any level other than the four listed is still posted to the server log but is not
        // written locally.
        switch (level) {
            case 500:
                Log.d(TAG, msg);
                break;
            case 400:
                Log.i(TAG, msg);
                break;
            case 300:
                Log.w(TAG, msg);
                break;
            case 200:
                Log.e(TAG, msg);
                break;
        }
    }

    /**
     * release all resources
     */
    @Override
    public void cleanup() {
        // The order matters: flags are reset and the tracer hook removed, then the interactor is
        // cleaned and nulled before providers are cleared. From then on postServerLog only writes
        // a local error line, so the reset helpers' messages do not reach the server. Listeners
        // and the SDK reference are dropped last, and sessionValid stays false so later public
        // calls fail with 259 or return empty values.
        logWithLevel(500, "cleanup");

        ending = false;
        sessionValid = false;

        setOnceJoinedAudio(false);
        setOnceJoinedVideo(false);

        // Removed before the interactor is nulled, so tracer output never reaches a session that
        // is being released.
        MXTracer.setServerLogListener(null);

        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        // release all components
        clearComponents();
        // clearComponents already removes each known provider from the list; clearing again makes
        // sure nothing stays listed after cleanup.
        components.clear();

        sessionListener = null;
        lifeCycleListener = null;
        binderSdk = null;
    }

    /**
     * Sends one DTMF character through the audio provider; the result is only written to the log,
     * and without an audio provider the call just logs a warning and does nothing.
     */
    public void sendDtmfCode(char dtmfCode) {
        Log.i(TAG, "sendDtmfCode: code={}", dtmfCode);

        if (audioProvider != null) {
            audioProvider.sendDTMF(dtmfCode, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean complete) {
                    Log.i(TAG, "sendDTMF: completed");
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "sendDTMF: error={}", error);
                }
            });
        } else {
            Log.w(TAG, "sendDtmfCode: audio provider is invalid");
        }
    }

    @Override
    public void joinSession(SessionConfig config, @NonNull ApiCallback<String> callback, @NonNull OnSessionEventListener listener) {
        // Wraps the public SessionConfig in an MxSessionConfig and takes the same path as the
        // overload below.
        Log.w(TAG, "joinSession with SessionConfig");
        joinSession(new MxSessionProvider.MxSessionConfig(config), callback, listener);
    }

    @Override
    public void setSessionValid(boolean sessionValid) {
        // The only setter for the flag that gates the join, recording, mute and getter calls;
        // nothing in this class sets it true by itself.
        this.sessionValid = sessionValid;
    }

    @Override
    public void joinSession(MxSessionConfig config, final ApiCallback<String> callback, final OnSessionEventListener listener) {
        // Starts a new meeting when config.sessionId is empty, otherwise joins the given one with
        // the configured username, email and password. The listener is stored first, so session
        // events reach it even before the join finishes. A successful request only parks the
        // callback in joinCallback; onSessionReady later completes it with the session key. A
        // failed request fails the callback with the interactor's code and message, or logs them
        // when no callback was given.
        logWithLevel(500, "joinSession config=" + config + " callback=" + callback);
        this.sessionListener = listener;
        if (TextUtils.isEmpty(config.sessionId)) {
            Log.i(TAG, "joinSession(), start Meet");
            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            interactor.startMeet(config, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String data) {
                    postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // The request result is not passed on here; the callback waits for
                    // onSessionReady, so the app does not act on a session that is not ready yet.
                    joinCallback = callback;
                    logWithLevel(500, "Session is started sessionKey=" + data);
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(i, s));
                    } else {
                        Log.e(TAG, "Session failed to start code" + i + " message=" + s);
                    }
                }
            });
        } else {
            Log.i(TAG, "joinSession(), an existed session, sessionId=" + config.sessionId);
            postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            interactor.joinMeet(config.sessionId, config.username, config.email, config.password, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String data) {
                    postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    joinCallback = callback;
                    logWithLevel(500, "Session is joined sessionKey=" + data);
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(i, s));
                    } else {
                        Log.w(TAG, "joinMeet failed code=" + i + " message=" + s);
                    }
                }
            });
        }
    }

    @Override
    public void joinChat(final ChatProvider.OnChatEventListener listen, final ApiCallback<ChatProvider> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listen) {
            postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join chat failed because of invalid session");
            return;
        }

        if (null != chatProvider) {
            callback.onFailed(SessionErrorImp.getError(1537));
            logWithLevel(200, "joinChat chat_already_in_progress");
            return;
        }

        logWithLevel(500, "joinChat start");
        // The field is set before the asynchronous join, so a second joinChat made while the first
        // is still joining already meets the 1537 check.
        chatProvider = new ChatProviderImpl(binderSdk, interactor);
        components.add(chatProvider);

        chatProvider.setChatLeftListener(new ChatProviderImpl.OnChatLeftListener() {
            @Override
            public void onChatLeft() {
                resetChatProvider();
            }
        });

        chatProvider.joinChat(listen, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                // The callback receives the field rather than a local copy, so if the chat was
                // reset before completion it would receive null.
                callback.onCompleted(chatProvider);

                logWithLevel(500, "joinChat completed");
            }

            @Override
            public void onFailed(SessionError error) {
                resetChatProvider();

                callback.onFailed(error);
                logWithLevel(200, "joinChat failed");
            }

        });
    }

    @Override
    public void joinAudioWithVoip(boolean isMuted, final VoipProvider.OnVoipEventListener listen, final ApiCallback<VoipProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + isMuted);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listen) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return;
        }

        if (null != audioProvider) {
            callback.onFailed(SessionErrorImp.getError(1026));
            return;
        }
        // Marked before the provider exists and left set even when the join later fails; only
        // cleanup or the public setter clears it.
        setOnceJoinedAudio(true);
        logWithLevel(500, "joinAudioWithVoip start");
        audioProvider = new AudioProviderImpl(context);
        components.add(audioProvider);
        // The provider gets the SDK and interactor before the listeners are attached and before
        // joinVoip, so it is fully set up when the join starts.
        audioProvider.initWith(binderSdk, interactor);
        audioProvider.setOnLeftListener(new MxVoipProvider.OnVoipLeftListener() {
            @Override
            public void onVoipLeft(VoipProvider provider) {
                postServerLog(TAG, "onVoipLeft");
                resetVoipProvider();
                // The provider is reset first, so when onRosterUpdate runs updateVoipStatus finds
                // no audio provider and clears the own roster's audio status; getMyself can return
                // null, in which case only the app listener is called.
                onRosterUpdate(getMyself());
            }
        });
        audioProvider.setOnRosterEventListener(new MxVoipProvider.OnVoipRosterEventListener() {
            @Override
            public void onVoipRostersUpdated(List<AudioRoster> rosters) {

                if (interactor == null) {
                    return;
                }
                for (AudioRoster roster : rosters) {
                    Participant.VoipStatus status = roster.isMuted ? Participant.VoipStatus.Mute : Participant.VoipStatus.Unmute;

                    // Stops the loop if the provider was reset while it ran, because the status
                    // lookup in updateVoipStatus would then only return null for everyone.
                    if (null == audioProvider) {
                        break;
                    }

                    // Updated rosters are matched by roster id; entries with no match are only
                    // logged, so the app hears nothing for them.
                    SessionRoster r = (SessionRoster) interactor.getParticipantByRosterId(roster.rosterId);
                    if (null != r) {
                        onRosterUpdate(r);

                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + r);
                    } else {
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + roster.ssrc);

                    }
                }
            }

            @Override
            public void onVoipRostersLeft(List<AudioRoster> rosters) {
                postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                if (interactor == null) {
                    return;
                }

                for (AudioRoster roster : rosters) {
                    Log.d(TAG, "mAudioProvider==" + audioProvider);
                    if (null == audioProvider) {
                        break;
                    }
                    SessionRoster r = null;
                    // Left rosters are matched by SSRC instead: the own SSRC maps to the own
                    // roster, whose audio status is cleared directly, and any other SSRC is looked
                    // up among the participants.
                    if (audioProvider.getSelfSSRC().longValue() == roster.ssrc) {
                        r = (SessionRoster) interactor.getMyRoster();
                        r.updateAudioComponentStatus(null);
                    } else {
                        r = (SessionRoster) interactor.getParticipantBySSRC(roster.ssrc);
                    }

                    if (null != r) {
                        onRosterUpdate(r);

                        postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + r);
                    }
                }
            }
        });

        MxVoipProvider.VoipConfig config = new MxVoipProvider.VoipConfig();
        config.isMuted = isMuted;

        audioProvider.joinVoip(config, listen, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                // Refreshing the own roster here lets updateVoipStatus read the status the new
                // provider reports, so listeners see this user in VoIP right after the join
                // completes.
                if (interactor != null) {
                    SessionRoster me = (SessionRoster) interactor.getMyRoster();
                    onRosterUpdate(me);
                }

                callback.onCompleted(audioProvider);
                logWithLevel(500, "Join audio with voip successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetVoipProvider();

                callback.onFailed(error);
                logWithLevel(200, "Join audio failed and error code is " + error
                        .getErrorCode() + ", error message is " + error
                        .getErrorMessage());
            }
        });
    }

    @Override
    public void joinVideo(final VideoProvider.OnVideoEventListener listen, final ApiCallback<VideoProvider> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinVideo mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listen) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join video failed because of invalid session");
            return;
        }

        if (null != videoProvider) {
            callback.onFailed(SessionErrorImp.getError(1282));
            return;
        }

        setOnceJoinedVideo(true);
        logWithLevel(500, "joinVideo start");
        videoProvider = new MxVideoProviderImp(context);
        components.add(videoProvider);
        videoProvider.initWith(binderSdk, interactor);
        videoProvider.setOnLeftListener(new MxVideoProvider.OnVideoLeftListener() {
            @Override
            public void onVideoLeft(@NonNull VideoProvider provider) {
                postServerLog(TAG, "onVideoLeft");

                resetVideoProvider();
            }
        });

        videoProvider.joinVideo(listen, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                callback.onCompleted(videoProvider);
                logWithLevel(500, "joinVideo successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetVideoProvider();

                callback.onFailed(error);

                logWithLevel(200, "Failed to joinVideo and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());
            }

        });
    }

    @Override
    public void startScreenShare(Object object, final ScreenShareProvider.OnScreenShareEventListener listen, final ApiCallback<ScreenShareProvider> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listen) {
            throw new Exception("Callback and listen can not be null while start component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Start screen share failed because of invalid session");
            return;
        }

        if (null != screenShareProvider) {
            callback.onFailed(SessionErrorImp.getError(514));
            return;
        }
        postServerLog("MxSessionProvider", "startScreenShare create Provider");
        screenShareProvider = new MxScreenShareProviderImpl(context, binderSdk, interactor);
        components.add(screenShareProvider);
        screenShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
            @Override
            public void onScreenShareStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");

                resetScreenShareProvider();
            }
        });
        screenShareProvider.init();

        screenShareProvider.startScreenShare(listen, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                callback.onCompleted(screenShareProvider);
                postServerLog(TAG, "Start screen share successfully");
                Log.i(TAG, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();

                callback.onFailed(error);
                postServerLog(TAG, "Failed to start screen share and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());

                Log.e(TAG, "Failed to start screen share and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());
            }
        });
    }

    @Override
    public void joinScreenShare(final ScreenShareProvider.OnScreenShareEventListener listen, final ApiCallback<ScreenShareProvider> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listen) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return;
        }

        if (null != screenShareProvider) {
            callback.onFailed(SessionErrorImp.getError(514));
            return;
        }
        postServerLog("MxSessionProvider", "joinScreenShare create Provider");

        screenShareProvider = new MxScreenShareProviderImpl(context, binderSdk, interactor);
        components.add(screenShareProvider);
        screenShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
            @Override
            public void onScreenShareStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");

                resetScreenShareProvider();
            }
        });
        screenShareProvider.init();

        screenShareProvider.joinScreenShare(listen, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                callback.onCompleted(screenShareProvider);
                postServerLog(TAG, "Join screen share successfully");
                Log.i(TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();

                callback.onFailed(error);
                postServerLog(TAG, "Failed to join screen share and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());

                Log.e(TAG, "Failed to join screen share and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());
            }
        });

    }

    @Override
    public void joinFilePresenting(final FilePresentingProvider.OnFilePresentingEventListener listen, final ApiCallback<FilePresentingProvider> callback) throws Exception {

        postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();
        Log.i(TAG, "joinFilePresenting listener=" + listen);

        if (null == callback || null == listen) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return;
        }

        if (null != filePresentingProvider) {
            callback.onFailed(SessionErrorImp.getError(769));
            return;
        }

        filePresentingProvider = new FilePresentingProviderImpl(context, binderSdk, interactor);
        components.add(filePresentingProvider);

        filePresentingProvider.setLifecycleListener(new MxFilePresentingProvider.OnLifecycleEventListener() {
            @Override
            public void onFilePresentingStopped() {
                Log.w(TAG, "onFilePresentingStopped");

                resetFileShareProvider();
            }
        });

        filePresentingProvider.init();

        filePresentingProvider.joinShare(listen, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                callback.onCompleted(filePresentingProvider);
                Log.i(TAG, "JoinFilePresenting successfully");
                postServerLog(TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetFileShareProvider();

                callback.onFailed(error);
                postServerLog(TAG, "Failed to join File presenting and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());

                Log.e(TAG, "Failed to join File presenting and error code is " + error
                        .getErrorCode() + ", error message is " + error.getErrorMessage());
            }
        });
    }

    @Override
    public void startCoBrowse(@NonNull CoBrowseProvider.Config config, @NonNull final CoBrowseProvider.OnConnectionListener listener, @NonNull final ApiCallback<CoBrowseProvider> callback) throws Exception {

        postServerLog(TAG, "startCoBrowse mSessionValid=" + sessionValid);

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.w(TAG, "Start co-browse failed because of invalid session");
            return;
        }

        if (null != coBrowseProvider) {
            callback.onFailed(SessionErrorImp.getError(2050));
            return;
        }
        postServerLog(TAG, "startCoBrowse create Provider");

        coBrowseProvider = new CoBrowseProviderImpl(context, binderSdk, interactor);
        components.add(coBrowseProvider);
        CoBrowseProvider.OnConnectionListener subListener = new CoBrowseProvider.OnConnectionListener() {
            @Override
            public void onDisconnected(@Nullable SessionError error) {
                resetCoBrowseProvider();

                listener.onDisconnected(error);
            }
        };
        coBrowseProvider.startCoBrowse(config, subListener, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                callback.onCompleted(coBrowseProvider);
                postServerLog(TAG, "Start co-browse successfully");
                Log.d(TAG, "startCoBrowse successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetCoBrowseProvider();

                callback.onFailed(error);
                String errMsg = "Failed to start co-browse and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, errMsg);
                Log.e(TAG, errMsg);
            }
        });
    }

    @Override
    public void joinCoBrowse(@NonNull CoBrowseProvider.Config config, @NonNull final CoBrowseProvider.OnConnectionListener listener, @NonNull final ApiCallback<CoBrowseProvider> callback) throws Exception {

        postServerLog(TAG, "joinCoBrowse mSessionValid=" + sessionValid);

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.w(TAG, "Join co-browse failed because of invalid session");
            return;
        }

        if (null != coBrowseProvider) {
            callback.onFailed(SessionErrorImp.getError(2050));
            return;
        }
        postServerLog(TAG, "joinCoBrowse create Provider");

        coBrowseProvider = new CoBrowseProviderImpl(context, binderSdk, interactor);
        components.add(coBrowseProvider);

        CoBrowseProvider.OnConnectionListener subListener = new CoBrowseProvider.OnConnectionListener() {
            @Override
            public void onDisconnected(@Nullable SessionError error) {
                resetCoBrowseProvider();

                listener.onDisconnected(error);
            }
        };
        coBrowseProvider.joinCoBrowse(config, subListener, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void t) {
                callback.onCompleted(coBrowseProvider);
                postServerLog(TAG, "Join co-browse successfully");
                Log.d(TAG, "joinCoBrowse successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetCoBrowseProvider();

                callback.onFailed(error);
                String errMsg = "Failed to join co-browse and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, errMsg);
                Log.e(TAG, errMsg);
            }
        });
    }

    @Override
    public void mutePeers(List<Participant> participants, final ApiCallback<Void> callback) {

        if (isNotInMainThread("Mute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Mute peers failed because of invalid session");
            return;
        }

        if (null == participants || 0 == participants.size()) {
            Log.e(TAG, "Mute peers failed because of participant list is empty");

            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        if (audioProvider != null) {
            Log.d(TAG, "mutePeers going through Audio Server");
            for (Participant p : participants) {
                postServerLog(TAG, "mutePeers going through Audio Server p=" + p);
                audioProvider.mutePeer(p.getParticipantId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {

                    }

                    @Override
                    public void onFailed(SessionError error) {
                        if (callback != null) {
                            callback.onFailed(null);
                        }
                    }
                });
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        } else {
            Log.i(TAG, "mutePeers: send mute request to biz.");
        }

        // Reached only when no audio provider exists; the request targets the session binder and
        // relies on the interactor still being present.
        JsonRequest req = new JsonRequest("MUTE_V2");
        req.setObjectId(interactor.getBinderId());
        req.setRequestId(UUID.randomUUID().toString());
        List<String> roster_ids = new ArrayList<>();
        for (Participant participant : participants) {
            roster_ids.add(((SessionRoster) participant).getId());
        }

        req.addDataItem("roster_ids", roster_ids);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(TAG, "Mute peers successfully");
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to mute peers and error code is" + response
                                .getErrorCode() + ", error message is " + response
                                .getErrorDescription());
                    }
                }
            }
        });

    }

    @Override
    public void unmutePeers(List<Participant> participants, final ApiCallback<Void> callback) {

        if (isNotInMainThread("unmute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "unmute peers failed because of invalid session");
            return;
        }

        if (null == participants || 0 == participants.size()) {
            Log.e(TAG, "Unmute peers failed because of invalid participant list");

            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        if (audioProvider != null) {
            Log.i(TAG, "unmutePeers: send unmute request to mms.");
            for (Participant p : participants) {
                postServerLog(TAG, "unmutePeer going through Audio Server p=" + p);
                audioProvider.unmutePeer(p.getParticipantId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {
                        Log.i(TAG, "unmutePeers onCompleted");
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        if (callback != null) {
                            callback.onFailed(null);
                        }
                    }
                });
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        } else {
            Log.i(TAG, "unmutePeers: send unmute request to biz.");
        }

        JsonRequest req = new JsonRequest("UNMUTE_V2");
        req.setObjectId(interactor.getBinderId());
        req.setRequestId(UUID.randomUUID().toString());
        List<String> roster_ids = new ArrayList<String>();
        for (Participant participant : participants) {
            roster_ids.add(((SessionRoster) participant).getId());
        }

        req.addDataItem("roster_ids", roster_ids);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(TAG, "unmutePeers successfully");
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });

    }

    @Override
    public void muteAllPeers(final ApiCallback<Void> callback) {

        if (isNotInMainThread("mute all peers failed because of not in main thread", callback)) {
            return;
        }

        Log.i(TAG, "muteOthers()");

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Mute all failed because of invalid session");
            return;
        }

        if (audioProvider != null) {
            postServerLog(TAG, "muteAllPeers going through Audio Server ");
            audioProvider.muteAll(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(TAG, "muteAllPeers successfully!");

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "muteAllPeers, fail to muteAllPeers...");

                    postServerLog(TAG, "muteAllPeers going through Audio Server error=" + error);

                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
            return;
        } else {
            postServerLog(TAG, "muteAllPeers going through BIZ Server ");
        }

        JsonRequest req = new JsonRequest("MUTE_ALL_V2");
        req.setObjectId(interactor.getBinderId());
        req.setRequestId(UUID.randomUUID().toString());

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        Log.i(TAG, "muteAllPeers successfully");
                    }

                    postServerLog(TAG, "muteAllPeers successfully going through BIZ Server ");
                } else if (response.isRequestDone()) {
                    Log.e(TAG, "onResponse, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through BIZ Server error=" + response.getErrorCode());

                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setParticipantTag(final Participant participant, int value, final ApiCallback<Void> callback) {

        if (isNotInMainThread("setParticipantTag failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "set participant tag failed because of invalid session");
            return;
        }

        if (null == participant) {
            Log.e(TAG, "set participant tag failed because of null participant");

            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        JsonRequest request = new JsonRequest("ROSTER_SET_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(((SessionRoster) participant).getObjectId());
        request.setItemId(((SessionRoster) participant).getId());
        request.addDataItem("tag", String.valueOf(value));

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "Failed to set participant tag and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void startRecording(final ApiCallback<String> callback) {

        postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + sessionValid);

        if (!MxSessionManager.isInMainThread()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(5));
            }
            Log.e(TAG, "startRecording failed not in main thread");
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Start recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "startRecording callback=" + callback);
        int state = interactor.getRecordingState();
        if (MxRecordingStatus.valueOf(state) != MxRecordingStatus.STOPPED) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(1793));
            }
            return;
        }
        setRecordingState(MxRecordingStatus.STARTED, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    @Override
    public void pauseRecording(final ApiCallback<Void> callback) {

        postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + sessionValid);

        if (isNotInMainThread("pauseRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Pause recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "pauseRecording callback=" + callback);
        setRecordingState(MxRecordingStatus.PAUSED, callback);
    }

    @Override
    public void resumeRecording(final ApiCallback<Void> callback) {

        postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + sessionValid);

        if (isNotInMainThread("resumeRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Resume recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "resumeRecording callback=" + callback);
        setRecordingState(MxRecordingStatus.RESUMED, callback);
    }

    public void stopRecording(final ApiCallback<Void> callback) {

        postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + sessionValid);

        if (isNotInMainThread("stopRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Stop recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "stopRecording callback=" + callback);
        setRecordingState(MxRecordingStatus.STOPPED, callback);
    }

    @Override
    public void quitSession(final ApiCallback<Void> callback) {

        if (isNotInMainThread("quitSession failed because of not in main thread", callback)) {
            return;
        }

        postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + sessionValid);

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Quit session failed because of invalid session");
            return;
        }

        Log.w(TAG, "quitSession callback=" + callback);

        if (interactor != null) {
            // ending is set before quitComponents runs, so isEnding already returns true while the
            // providers are being quit.
            ending = true;
        }

        quitComponents();
        if (interactor != null) {
            postServerLog(TAG, "quitSession callback=" + callback);
            sessionEndHandled = true;

            Log.i(TAG, "quitSession: remove OnSaveMeetFilesListener");
            interactor.setSaveMeetFilesListener(null);

            Log.i(TAG, "quitSession: mIsEnding={}", ending);
            interactor.leaveMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean data) {
                    Log.i(TAG, "leaveMeet: completed");

                    ending = false;
                    notifySessionEnded(callback);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + i + " message=" + s);

                    ending = false;
                    if (lifeCycleListener != null) {
                        if (interactor != null && i == 3000) {
                            GhostSession ghostSession = new GhostSession(false,
                                    System.currentTimeMillis(), interactor.getSessionKey());
                            lifeCycleListener.onSessionEndFailed(ghostSession, i, s);
                        } else {
                            lifeCycleListener.onSessionEnded();
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            // Without an interactor the leave is reported as done at once, matching endSession.
            notifySessionEnded(callback);
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    @Override
    public void forceEndSession(@NonNull final ApiCallback<Void> callback) {

        if (isNotInMainThread("forceEndSession failed because of not in main thread", callback)) {
            return;
        }

        postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + sessionValid);

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Force end session failed because of invalid session");
            return;
        }

        Log.i(TAG, "forceEndSession start");
        endSession(callback);
    }

    @Override
    public String getVersion() {
        // Builds the version text from fixed numbers, giving "3.0.3".
        return String.format("%d.%d.%d", 3, 0, 3);
    }

    @Override
    public String getSessionTopic() {
        // Returns an empty string rather than null when the interactor is gone.
        if (interactor != null) {
            return interactor.getSessionTopic();
        }
        return "";
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        lifeCycleListener = listener;
    }

    @Override
    public void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener) {
        rosterRoleListener = listener;
    }

    @Override
    public void setMxSessionEventListener(MxSessionEventListener listener) {
        mxSessionEventListener = listener;
    }

    @Override
    public String getSessionId() {
        if (!sessionValid) {
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return "";
        }
        if (interactor != null) {
            return interactor.getSessionKey();
        }
        return null;
    }

    @Override
    public List<Participant> getParticipants() {

        if (isNotInMainThread("forceEndSession failed because of not in main thread", null)) {
            return null;
        }

        if (!sessionValid) {
            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<Participant>();
        }
        if (interactor != null) {
            return interactor.getParticipants();
        }
        return null;
    }

    @Override
    public boolean isAudioConfReady() {
        if (interactor != null) {
            return interactor.isAudioConfReady();
        }

        return false;
    }

    @Override
    public boolean isVideoConfReady() {
        if (interactor == null) {
            return false;
        }

        return interactor.isVideoConfReady();
    }

    @Override
    public boolean isScreenShareConfReady() {
        if (interactor == null) {
            return false;
        }

        return interactor.isScreenShareConfReady();
    }

    @Override
    public Participant getMyself() {
        if (!sessionValid) {
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }
        if (interactor == null) {
            return null;
        }
        return interactor.getMyRoster();
    }

    public Participant getHostRoster() {
        // Same guards as getMyself, returning the interactor's host roster.
        if (!sessionValid) {
            Log.e(TAG, "Get host roster failed because of invalid session");
            return null;
        }
        if (interactor == null) {
            return null;
        }

        return interactor.getHostRoster();
    }

    /**
     * get if a component is started
     */
    @Override
    public boolean isComponentStarted(ComponentType type) {
        if (!sessionValid) {
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }

        if (interactor == null) {
            return false;
        }

        boolean isStarted = false;
        switch (type) {
            case Audio: {
                isStarted = interactor.isAudioStarted();
                break;
            }
            case Video: {
                isStarted = interactor.isVideoStarted();
                break;
            }
            case ScreenShare: {
                isStarted = interactor.isScreenShareStarted();
                break;
            }
            case FilePresenting: {
                isStarted = interactor.isFileShareStarted();
                break;
            }
            case Chat: {
                isStarted = interactor.isChatStarted();
                break;
            }
            case CoBrowse: {
                isStarted = interactor.isCoBrowseStarted();
                break;
            }
            default:
                break;
        }

        Log.d(TAG, "isComponentStarted type = {} isStarted = {}", type, isStarted);
        postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + type + "\uff0c" +
                " isStarted=" + isStarted);
        return isStarted;
    }

    @Override
    public RecordingStatus getRecordingStatus() {

        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return RecordingStatus.None;
        }
        if (interactor == null) {
            return RecordingStatus.None;
        }

        int state = interactor.getRecordingState();
        return toRecordingStatus(state);
    }

    @Override
    public MxRecordingStatus getMxRecordingStatus() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return MxRecordingStatus.STOPPED;
        }

        if (interactor == null) {
            return MxRecordingStatus.STOPPED;
        }

        int state = interactor.getRecordingState();
        return MxRecordingStatus.valueOf(state);
    }

    @Override
    public List<PhoneNumberInfo> getTelephonyCallinNumbers() {
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + sessionValid);
        if (!sessionValid) {
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<PhoneNumberInfo>();
        }

        List<PhoneNumberInfo> phoneNumbers = new ArrayList<>();

        if (interactor == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return phoneNumbers;
        }

        String jsonStringPhoneNumbers = binderSdk.getPropertyStringValue(interactor.getBinderId(),
                null, "telephone_conf");
        Log.i(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        if (jsonStringPhoneNumbers.length() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStringPhoneNumbers);
                // opt returns null when "numbers" is missing, and the loop condition checks for
                // null, so that case yields an empty list.
                JSONArray jsonArray = (JSONArray) jsonObj.opt("numbers");
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    PhoneNumberInfo info = new PhoneNumberInfo();
                    JSONObject item = jsonArray.optJSONObject(i);
                    info.setIs_default(item.optBoolean("is_default"));
                    info.setLocation(item.optString("location"));
                    info.setNumber(item.getString("number"));
                    phoneNumbers.add(info);
                }
                return phoneNumbers;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            }
        }

        return phoneNumbers;
    }

    public MxScreenShareProviderImpl getScreenShareProvider() {
        // Returns the live provider or null; the field is reset to null when the share stops or
        // fails.
        Log.i(TAG, "getScreenShareProvider mSShareProvider=" + screenShareProvider);
        return screenShareProvider;
    }

    public FilePresentingProviderImpl getFilePresentingProvider() {
        return filePresentingProvider;
    }

    @Override
    public boolean isFilePresenting() {
        if (interactor != null) {
            return interactor.isFileShareStarted();
        }
        return false;
    }

    @Override
    public boolean isScreenSharing() {
        if (interactor != null) {
            return interactor.isScreenShareStarted();
        }
        return false;
    }

    @Override
    public boolean hasFilesToSave() {
        if (interactor == null) {
            return false;
        }

        if (interactor.getAllPages().size() == 1) {
            BinderPage page = (BinderPage) interactor.getAllPages().get(0);
            return !page.isScreenShare();
        } else {
            return interactor.getAllPages().size() > 0;
        }
    }

    /**
     * get all pages
     */
    @Override
    public List<EntityBase> getAllPages() {
        // This getter and the three below pass the interactor's data through and return null once
        // cleanup has removed the interactor.
        if (interactor != null) {
            return interactor.getAllPages();
        }
        return null;
    }

    /**
     * get all files
     */
    @Override
    public List<BinderFile> getAllFiles() {
        if (interactor != null) {
            return interactor.getAllFiles();
        }
        return null;
    }

    /**
     * get binder object
     */
    @Override
    public BinderObject getBinderObject() {
        if (interactor != null) {
            return interactor.getBinderObject();
        }
        return null;
    }

    /**
     * get user binder
     */
    @Override
    public UserBinder getUserBinder() {
        if (interactor != null) {
            return interactor.getUserBinder();
        }
        return null;
    }

    @Override
    public void onSessionTimeElapsed(long elapsedSeconds) {
        postServerLog("MxSessionProvider", "onSessionTimeElapsed timeInSeconds=" + elapsedSeconds);

        if (mxSessionEventListener != null) {
            mxSessionEventListener.onSessionTimeElapsed(this, elapsedSeconds);
        }
    }

    @Override
    public void onSessionUpdated() {
        // Only the first update is forwarded as onSessionUpToDate; later updates are logged and
        // dropped, and updates arriving before any listener is set do not use up that first
        // notification.
        postServerLog("MxSessionProvider", "onSessionUpdated mIsMeetInfoUpdated=" + meetInfoUpdated);
        Log.w(TAG, "onSessionUpdated");
        if (mxSessionEventListener != null) {
            if (!meetInfoUpdated) {
                mxSessionEventListener.onSessionUpToDate(this);

                meetInfoUpdated = true;
            }
        }
    }

    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");

        if (!sessionEndHandled) {
            if (sessionListener != null) {
                sessionListener.onSessionEnded(this);
            }

            if (lifeCycleListener != null) {
                lifeCycleListener.onSessionEnded();
            }
        }
    }

    @Override
    public void onSessionLockStateChange() {
        if (sessionListener != null) {
            // The lock state is read from the interactor when the event arrives rather than being
            // carried by the event.
            sessionListener.onSessionLockStateChange(interactor.isMeetLocked());
        }
    }

    @Override
    public void onSessionReady(String sessionKey) {
        if (joinCallback != null) {
            joinCallback.onCompleted(sessionKey);
            joinCallback = null;
        }
        logUserInfo();
    }

    @Override
    public void onSessionExpired() {
        Log.w(TAG, "onSessionExpired");
        postServerLog(TAG, "onSessionExpired ");

        if (mxSessionEventListener != null) {
            mxSessionEventListener.onSessionExpired(this);
        }
    }

    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG, "onSessionDisconnected ");

        if (sessionListener != null) {
            sessionListener.onSessionStartReconnecting(this);
        }

        for (MxComponent component : components) {
            component.onSessionReconnecting();
        }
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG, "onSessionReconnected ");

        if (sessionListener != null) {
            sessionListener.onSessionReconnected(this);
        }

        for (MxComponent component : components) {
            component.onSessionReconnected();
        }
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postServerLog(TAG, "onSessionReconnectingTimeout ");

        if (sessionListener != null) {
            sessionListener.onSessionReconnectTimeout(this);
        }

        for (MxComponent component : components) {
            component.onSessionReconnectingTimeout();
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onSessionEnded();
        }
    }

    @Override
    public void onSessionRecordStateChanged(int state) {

        postServerLog(TAG, "onSessionRecordStateChanged state=" + state);

        if (sessionListener != null) {
            sessionListener.onRecordingStatusChanged(this, toRecordingStatus(state));
        }
    }

    @Override
    public void onPresenterChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (rosterRoleListener != null) {
            rosterRoleListener.onPresenterChanged();
        }

        if (filePresentingProvider != null) {
            filePresentingProvider.onPresenterChanged();
        }
    }

    @Override
    public void onHostChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (rosterRoleListener != null) {
            rosterRoleListener.onHostChanged();
        }
    }

    @Override
    public void onRosterEnter(Participant p) {
        logWithLevel(500, "onRosterEnter participant=" + p);
        Log.d(TAG, "onRosterEnter participant=" + p);

        if (p != null) {
            updateVoipStatus((SessionRoster) p);
        }

        if (sessionListener != null) {
            sessionListener.onParticipantJoined(this, p);
        }
    }

    @Override
    public void onRosterUpdate(Participant p) {
        logWithLevel(500, "onRosterUpdate participant=" + p);
        Log.d(TAG, "onRosterUpdate participant=" + p);

        if (p != null) {
            updateVoipStatus((SessionRoster) p);
        }

        if (sessionListener != null) {
            sessionListener.onParticipantUpdated(this, p);
        }
    }

    @Override
    public void onRosterLeft(Participant p) {
        postServerLog(TAG, "onRosterLeft participant=" + p);

        if (sessionListener != null) {
            sessionListener.onParticipantLeft(this, p);
        }
    }

    @Override
    public boolean isHost() {

        if (interactor == null) {
            return false;
        }
        return interactor.isHost();
    }

    @Override
    public boolean isPresenter() {

        if (interactor == null) {
            return false;
        }
        return interactor.isPresenter();
    }

    @Override
    public boolean isAttendee() {
        return !this.isHost();
    }

    @Override
    public boolean isFlexible() {

        if (interactor == null) {
            return false;
        }
        return interactor.isFlexible();
    }

    @Override
    public SessionRoster getPresenter() {
        if (interactor == null) {
            return null;
        }
        return (SessionRoster) interactor.getPresenter();
    }

    @Override
    public boolean isOtherVideoStarted() {
        if (interactor == null) {
            return false;
        }
        return interactor.isOtherVideoStarted();
    }

    @Override
    public LiveSessionInteractor getLiveSessionInteractor() {
        return interactor;
    }

    @Override
    public void postServerLog(String tag, String msg) {
        if (interactor != null) {
            interactor.postServerLog(tag, msg);
        } else {
            Log.e(TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    @Override
    public void setHostTo(Participant p) {
        postServerLog(TAG, "setHostTo participant=" + p);
        interactor.setHostTo(p, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean data) {

            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    @Override
    public void setPresenterTo(Participant p) {
        postServerLog(TAG, "setPresenterTo participant=" + p);
        interactor.setPresenterTo(p, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean data) {

            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    @Override
    public void reclaimHost(final ApiCallback<Void> callback) {
        postServerLog(TAG, "reclaimHost ");
        interactor.reclaimHost(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean data) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(i, s));
                } else {
                    Log.e(TAG, "reclaimHost onError code=" + i + " message=" + s);
                }

            }
        });

    }

    @Override
    public void IsSameUser(SessionRoster sessionRoster, SessionRoster sessionRoste, Interactor.Callback<Void> callback) {
        if (interactor != null) {
            interactor.sameUser(sessionRoster, sessionRoste, callback);
        }
    }

    @Override
    public void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback listener) {
        if (interactor != null) {
            interactor.fetchMeetRecordingPublicViewUrl(listener);
        }
    }

    @Override
    public BinderPage getSharingPage() {
        if (interactor != null) {
            return interactor.getSharingPage();
        }
        return null;
    }

    @Override
    public void inviteToMeet(@Nullable List<String> emails, @Nullable List<String> attendeeIds,
                             @Nullable List<String> contacts, @Nullable List<String> groups,
                             @Nullable List<String> jsons, @Nullable Map<String, List<String>> fileIds,
                             @Nullable String message, @Nullable final ApiCallback<Void> callback) {
        if (interactor != null) {
            interactor.inviteToMeet(emails, attendeeIds, contacts, groups, jsons, fileIds,
                    message, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void data) {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            if (callback != null) {
                                callback.onFailed(SessionErrorImp.getError(i, s));
                            }
                        }
                    });
        }
    }

    public void lockMeet(Interactor.Callback<Void> ack) {
        // This and the three helpers below delegate to the interactor; without one the ack is
        // never called, isMeetLocked returns false and getLeftRosters returns null.
        if (interactor != null) {
            interactor.lockMeet(ack);
        }
    }

    public void unlockMeet(Interactor.Callback<Void> ack) {
        if (interactor != null) {
            interactor.unlockMeet(ack);
        }
    }

    public boolean isMeetLocked() {
        if (interactor != null) {
            return interactor.isMeetLocked();
        }
        return false;
    }

    public void expelUser(SessionRoster roster, Interactor.Callback<Void> ack) {
        if (interactor != null) {
            interactor.expelUser(roster, ack);
        }
    }

    public List<SessionRoster> getLeftRosters() {
        if (interactor != null) {
            return interactor.getLeftRosters();
        }
        return null;
    }

    @Override
    public Bitmap getMonitorBitmap() {
        if (screenShareProvider != null) {
            return screenShareProvider.getMonitorBitmap();
        }
        return null;
    }

    public boolean isEnding() {
        // Logs each read before returning the flag set during endSession and quitSession.
        Log.i(TAG, "isEnding: {}", ending);
        return ending;
    }

    @Override
    public void onComponentStarted(ComponentType type) {

        Participant me = interactor.getMyRoster();
        String actionRosterId = interactor.getMeetShareActionRosterId();
        // Android's TextUtils.equals treats two nulls as equal and one null as unequal, so a
        // missing action roster id counts as someone else's action.
        boolean isMyself = android.text.TextUtils.equals(me.getParticipantId(), actionRosterId);
        Log.d(TAG, "onComponentStarted actionRosterId = {} isMyself = {}", actionRosterId, isMyself);

        boolean isStart = false;
        switch (type) {
            case Audio: {
                isStart = audioProvider == null;
                break;
            }
            case Video: {
                isStart = videoProvider == null;
                break;
            }
            case ScreenShare: {
                isStart = screenShareProvider == null;
                break;
            }
            case FilePresenting: {
                isStart = filePresentingProvider == null;
                break;
            }
            case Chat: {
                isStart = chatProvider == null;
                break;
            }
            case CoBrowse: {
                isStart = coBrowseProvider == null;
                break;
            }
            default:
                break;
        }

        // This check runs for every component type, not only FilePresenting, so any share action
        // by another user stops this user's file presenting.
        if (filePresentingProvider != null && !isMyself) {
            Log.d(TAG, "onComponentStarted: not start by me, stop it.");

            filePresentingProvider.onFilePresentingStopped();
            resetFileShareProvider();

            // the share was started by someone else
            isStart = true;
        }

        if (sessionListener != null && isStart) {
            sessionListener.onComponentStarted(this, type);
        }
    }

    @Override
    public void onComponentStopped(ComponentType type) {

        if (type == ComponentType.CoBrowse) {
            resetCoBrowseProvider();
        }

        sessionListener.onComponentStopped(this, type);
    }

    public boolean isCoBrowsingInProgress() {
        // Reads the binder's co-browsing property directly, which works without a valid session,
        // unlike isCoBrowseStarted, which goes through isComponentStarted and its sessionValid
        // check.
        if (binderSdk == null || interactor == null)
            return false;

        return binderSdk.getPropertyBoolValue(interactor.getBinderId(), "", "desktop_share__is_cobrowsing");
    }

    public boolean isCoBrowseStarted() {
        // These three helpers inherit isComponentStarted's rules: false for an invalid session or
        // missing interactor, and a server log per call.
        return isComponentStarted(ComponentType.CoBrowse);
    }

    public boolean isFileSharingStarted() {
        return isComponentStarted(ComponentType.FilePresenting);
    }

    public boolean isScreenSharingStarted() {
        return isComponentStarted(MxSession.ComponentType.ScreenShare);
    }

    public boolean isSharingInProgress() {
        // Stops at the first true check, so at most three interactor queries and server log lines
        // are made per call.
        return isFileSharingStarted() || isScreenSharingStarted() || isCoBrowseStarted();
    }

    public boolean isOnceJoinedAudio() {
        return onceJoinedAudio;
    }

    /**
     * Called with true by the join method and false by cleanup; the comparison only avoids writing
     * the same value again.
     */
    public void setOnceJoinedAudio(boolean onceJoined) {
        Log.d(TAG, "setOnceJoinedAudio: onceJoined={}", onceJoined);

        if (onceJoinedAudio != onceJoined) {
            onceJoinedAudio = onceJoined;
        }
    }

    public boolean isOnceJoinedVideo() {
        return onceJoinedVideo;
    }

    /**
     * Same as setOnceJoinedAudio, for video; joinVideo sets it true and cleanup sets it false.
     */
    public void setOnceJoinedVideo(boolean onceJoined) {
        Log.d(TAG, "setOnceJoinedVideo: onceJoined={}", onceJoined);

        if (onceJoinedVideo != onceJoined) {
            onceJoinedVideo = onceJoined;
        }
    }
}
