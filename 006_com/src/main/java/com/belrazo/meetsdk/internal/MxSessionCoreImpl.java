/*
 * Implements a live meeting session on top of a live-session interactor and an SDK request
 * channel, and hands out one provider each for chat, VoIP audio, video, screen share and file
 * presenting. A caller starts or joins a meeting through joinSession, and can join components only
 * after setSessionValid(true) has been called. Each provider is created lazily by its getter and
 * kept in a field while joined. It is dropped by a reset method when its join fails, when it
 * reports that it left or stopped, or when the session is cleaned up. Host actions such as muting,
 * tagging and recording send JSON requests through the SDK and turn the response into ApiCallback
 * results. The interactor calls back into this object for session, roster and component events,
 * which are relayed to the session, lifecycle or roster-role listener, usually with a server log
 * line.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatProvider;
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
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareProviderImpl;
import com.belrazo.meetsdk.video.MxVideoProvider;
import com.belrazo.meetsdk.video.MxVideoProviderImp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered with the interactor for three kinds of events, so every session, roster and
 * component-start event arrives through the on* methods below and is relayed outward from there.
 */
public class MxSessionCoreImpl extends MxSession implements MxSessionProvider,
        LiveSessionInteractor.OnLiveSessionEventListener, LiveSessionInteractor.OnSessionRosterEventsListener ,LiveSessionInteractor.OnComponentStartedListener{
    private static final String TAG = MxSessionCoreImpl.class.getSimpleName();

    /**
     * Created in init and set to null by cleanup. Most getters return a neutral value when it is
     * null, but joinSession, the request builders and setHostTo/setPresenterTo dereference it
     * directly, so they expect to run between construction and cleanup.
     */
    private LiveSessionInteractor mLiveSessionInteractor;
    private AudioProviderImpl mAudioProvider;
    private MxVideoProviderImp mVideoProvider;
    /**
     * Carries raw JsonRequest objects for the mute, unmute, mute-all, tag and recording commands,
     * and is read for the telephone numbers property; cleared by cleanup.
     */
    private MxBinderSdk mBinderSdk;
    /**
     * Set by each joinSession call, replacing any earlier listener; it receives session, roster,
     * reconnect, recording and component-start events.
     */
    private MxSession.OnSessionEventListener mOnSessionEventsListener;
    /**
     * Told onSessionEnded after quitSession finishes either way, after endSession succeeds or
     * finds no interactor, and when the interactor reports that the session ended.
     */
    private MxSessionProvider.OnLifeCycleEventListener mOnLifeCycleEventListener;
    /**
     * Gate for most public operations. It is false at construction and after cleanup, and only
     * setSessionValid makes it true; joinSession never changes it, so component joins fail with
     * SessionErrorImp.getError(1) until the owner marks the session valid.
     */
    private boolean mSessionValid = false;

    /**
     * Receives host and presenter change events; it may stay null, in which case those events only
     * reach the server log.
     */
    private MxSessionProvider.OnRosterRoleChangedListener mOnRosterRoleChangedListener;
    /**
     * Each provider field stays null until its getter first runs and returns to null through its
     * reset method. The join guards and onComponentStarted treat a non-null field as a joined
     * component.
     */
    private ScreenShareProviderImpl mSShareProvider;
    private ChatProviderImpl mChatProvider;
    private FilePresentingProviderImpl mFilePresentingProvider;

    private final static long RECONNECTIONTIMETOUTIME = 3 * 60 * 1000;

    /**
     * Passed to the audio, video, screen share and file presenting providers when they are
     * created.
     */
    private Context mAppContext;

    /**
     * Combined by getVersion into a dotted major.minor.sp string.
     */
    private static final int VER_MAJOR = 3;
    private static final int VER_MINOR = 0;
    private static final int VER_SP = 3;

    /**
     * Stores the context before init so that providers created later can use it.
     */
    public MxSessionCoreImpl(Context context, MxBinderSdk sdk){
        mAppContext = context;
        init(sdk);
    }

    /**
     * Builds a fresh interactor, initialises it with the SDK and with this object for both
     * listener parameters, and registers this object for component-start events.
     */
    private void init(MxBinderSdk sdk ){
        Log.w(TAG, "init");
        mBinderSdk = sdk;
        mLiveSessionInteractor = new LiveSessionInteractorImpl();
        mLiveSessionInteractor.init(sdk,this,this);
        mLiveSessionInteractor.setOnComponentStatusListener(this);
    }

    /**
     * Tears the session down in a fixed order. The valid flag drops first so later component and
     * host calls fail fast, and the server log is posted while the interactor still exists. The
     * interactor is then cleaned and released, and only after that are the providers reset.
     * Because the interactor is already null when clearComponentsBeforeFinish runs, its
     * postServerLog call only writes the local error line.
     */
    @Override
    public void cleanup(){
        Log.d(TAG,"cleanup");
        mSessionValid = false;
        postServerLog(TAG,"cleanup");
        if(mLiveSessionInteractor != null){
            mLiveSessionInteractor.cleanup();
            mLiveSessionInteractor = null;
        }
        mBinderSdk = null;
        clearComponentsBeforeFinish();
    }


    /**
     * Wraps the public SessionConfig in the internal MxSessionConfig and delegates to the overload
     * below, so both entry points share one start-or-join path.
     */
    @Override
    public void joinSession(MxSessionProvider.SessionConfig sessionConfig, @NonNull final ApiCallback<String> callback, @NonNull OnSessionEventListener eventsListener) {
        Log.w(TAG, "joinSession with SessionConfig");
        MxSessionProvider.MxSessionConfig mxSessionConfig = new MxSessionProvider.MxSessionConfig(sessionConfig);
        joinSession(mxSessionConfig,callback,eventsListener);

    }

    /**
     * The only place that can mark the session valid; cleanup resets the flag to false.
     */
    @Override
    public void setSessionValid(boolean valid){
        mSessionValid = valid;
    }
    /**
     * Chooses between starting and joining by config.sessionId: an empty or missing id starts a
     * new meeting, and any other id joins that meeting. For a start, meetBinderId wins over
     * originalBinderId, and only the meetBinderId form passes autoRecordEnabled. Example: with no
     * sessionId, no meetBinderId and an originalBinderId of b1, the second branch starts a meeting
     * on b1 with no auto-record flag.
     */
    @Override
    public void joinSession(final MxSessionProvider.MxSessionConfig config, final ApiCallback<String> callback, OnSessionEventListener eventsListener) {
        Log.w(TAG, "joinSession config="+config);
        postServerLog(TAG,"joinSession config="+config+" callback="+callback);
        // Stored before any request is sent, so events raised while the start or join is still in
        // flight already reach this listener.
        mOnSessionEventsListener = eventsListener;
        if(TextUtils.isEmpty(config.sessionId)){
            Log.d(TAG,"joinSession(), auto start recording");
            if(!TextUtils.isEmpty(config.meetBinderId)){
                Log.d(TAG, "joinSession(), auto start recording");
                // The callback may be null here. Success also posts the session key to the server
                // log, and a failure with no callback is only logged locally.
                mLiveSessionInteractor.startMeet(config.topic, config.meetBinderId, config.autoRecordEnabled, new Interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String sessionKey) {
                        if (callback != null) {
                            callback.onCompleted(sessionKey);
                        }
                        postServerLog(TAG,"Session is started sessionKey="+sessionKey);
                    }
                    @Override
                    public void onError(int code, String message) {
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(code, message));
                        } else {
                            Log.e(TAG, "Session failed to start code"
                                    + code + " message=" + message);
                        }
                    }
                });
            }
            else if(!TextUtils.isEmpty(config.originalBinderId)){
                // Starts the meeting on the existing binder; the result goes to the callback only,
                // with no server log on success.
                mLiveSessionInteractor.startMeet(config.topic, config.originalBinderId, new Interactor.Callback<String>() {
                            @Override
                            public void onCompleted(String sessionKey) {
                                if (callback != null) {
                                    callback.onCompleted(sessionKey);
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                if (callback != null) {
                                    callback.onFailed(SessionErrorImp.getError(code, message));
                                }
                            }
                        }
                );
            }
            else{
                // With no binder id at all, the meeting is started from the topic alone.
                mLiveSessionInteractor.startMeet(config.topic, new Interactor.Callback<String>() {
                            @Override
                            public void onCompleted(String sessionKey) {
                                if (callback != null) {
                                    callback.onCompleted(sessionKey);
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                if (callback != null) {
                                    callback.onFailed(SessionErrorImp.getError(code, message));
                                }
                            }
                        }
                );
            }
        }
        else{
            // Joins the existing meeting and passes the interactor's session key to the callback;
            // success is logged under the [SessionProvider] module name instead of TAG.
            mLiveSessionInteractor.joinMeet(config.sessionId, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String sessionKey) {
                    if (callback != null) {
                        callback.onCompleted(sessionKey);
                    }
                    postServerLog("[SessionProvider]","Session is joined sessionKey="+sessionKey);
                }

                @Override
                public void onError(int error, String message) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(error, message));
                    } else {
                        Log.w(TAG, "joinMeet failed code="
                                + error + " message=" + message);
                    }
                }
            });
        }
    }

    /**
     * Unlike the other components, chat joins synchronously. It uses the same guard order: null
     * arguments throw, an invalid session fails with error 1, and an existing provider fails with
     * error 1281. Then the provider is created, marked valid, given the listener and returned at
     * once.
     */
    @Override
    public void joinChat(ChatProvider.OnChatEventListener listener, ApiCallback<ChatProvider> callback) throws Exception {

        // Missing arguments throw instead of going to a callback that may not exist; the same rule
        // opens every join method.
        if(null == callback || null == listener){
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!mSessionValid){
            callback.onFailed(SessionErrorImp.getError(1));
            Log.e(TAG, "Join chat failed because of invalid session");
            return ;
        }
        // A non-null provider means chat is already joined, so a second join is refused instead of
        // replacing the listener.
        if(mChatProvider != null){
            callback.onFailed(SessionErrorImp.getError(1281));
            return ;
        }
        // The first getChatProvider call creates the provider and hooks its left listener; the
        // following calls return the same instance.
        getChatProvider().setComponentValid(true);
        getChatProvider().setOnChatEventListener(listener);
        callback.onCompleted(getChatProvider());
    }

    /**
     * Joins VoIP audio asynchronously and hands the provider to the callback only after the
     * provider's own join has succeeded.
     */
    @Override
    public void joinAudioWithVoip(final boolean isMuted,VoipProvider.OnVoipEventListener listener, final ApiCallback<VoipProvider> callback) throws Exception {
        if(null == callback || null == listener){
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!mSessionValid){
            callback.onFailed(SessionErrorImp.getError(1));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return ;
        }
        // getVoipProvider stores the provider before joinVoip completes, so a second call made
        // while the first join is still pending also fails here with error 770.
        if(mAudioProvider != null){
            callback.onFailed(SessionErrorImp.getError(770));
            return ;
        }
        // The mute choice goes into the VoIP join config and, on success, into the local roster's
        // audio status.
        AudioProviderImpl.VoipConfig config = new AudioProviderImpl.VoipConfig();
        config.isMuted = isMuted;
        getVoipProvider().joinVoip(config,listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void responese) {

                // If the interactor was cleared during the join, the roster update is skipped, but
                // the provider is still marked valid and returned.
                if (null != mLiveSessionInteractor) {
                    // getMyRoster's result is cast to SessionRoster, so the interactor is expected
                    // to return that type here.
                    SessionRoster myself = (SessionRoster) mLiveSessionInteractor.getMyRoster();
                    // Example: isMuted true sets Mute on the local participant, and false sets
                    // Unmute.
                    Participant.AudioStatus status = isMuted ? Participant.AudioStatus.Mute : Participant.AudioStatus.Unmute;
                    myself.setSelfAudioStatus(status);
                }
                getVoipProvider().setComponentValid(true);
                callback.onCompleted(getVoipProvider());
                postServerLog(TAG,"Join audio with voip successfully");
                Log.d(TAG, "joinAudioWithVoip successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                // Dropping the half-joined provider lets the next joinAudioWithVoip call pass the
                // duplicate check and create a fresh one.
                resetVoipProvider();
                callback.onFailed(error);
                postServerLog(TAG,"Failed to joinAudioWithVoip and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
                Log.e(TAG,"Failed to joinAudioWithVoip and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }
        });

    }

    /**
     * Follows the same guard, create, join and reset-on-failure steps as audio, with error 1027
     * for a duplicate join.
     */
    @Override
    public void joinVideo(VideoProvider.OnVideoEventListener listener, final ApiCallback<VideoProvider> callback) throws Exception {

        if(null == callback || null == listener){
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!mSessionValid){
            callback.onFailed(SessionErrorImp.getError(1));
            Log.e(TAG, "Join video failed because of invalid session");
            return ;
        }

        if(mVideoProvider != null){
            callback.onFailed(SessionErrorImp.getError(1027));
            return ;
        }

        getVideoProvider().joinVideo(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {

                // The provider is marked valid only after its own join has succeeded, and before
                // the caller receives it.
                getVideoProvider().setComponentValid(true);
                callback.onCompleted(getVideoProvider());
                postServerLog(TAG,"Join video successfullly");
                Log.d(TAG, "joinVideo successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                // Clears the failed provider, so the field again reads as not joined.
                resetVideoProvider();
                callback.onFailed(error);
                postServerLog(TAG,"Failed to joinVideo and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
                Log.e(TAG,"Failed to joinVideo and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }
        });
    }

    /**
     * Same steps for screen share; error 258 marks a duplicate join.
     */
    @Override
    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, final ApiCallback<ScreenShareProvider> callback) throws Exception {

        if(null == callback || null == listener){
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if(!mSessionValid){
            callback.onFailed(SessionErrorImp.getError(1));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return ;
        }

        if(mSShareProvider != null){
            callback.onFailed(SessionErrorImp.getError(258));
            return ;
        }
        // On first use, getScreenShareProvider creates, wires and initialises the provider before
        // joinScreenShare runs.
        getScreenShareProvider().joinScreenShare(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {

                getScreenShareProvider().setComponentValid(true);
                callback.onCompleted(getScreenShareProvider());

                postServerLog(TAG,"Join screen share successfully");
                Log.d(TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();
               callback.onFailed(error);
               postServerLog(TAG,"Failed to join screen share and error code is " + error.getErrorCode()
                       + ", error message is " + error.getErrorMessage());
               Log.e(TAG,"Failed to join screen share and error code is " + error.getErrorCode()
                       + ", error message is " + error.getErrorMessage());
            }
        });
    }

    /**
     * Same steps for file presenting, using the provider's joinShare and error 513 for a
     * duplicate. MxLogger records the listener before any check runs.
     */
    @Override
    public void joinFilePresenting(FilePresentingProvider.OnFilePresentingEventListener listener, final ApiCallback<FilePresentingProvider> callback) throws Exception {
        MxLogger.d(TAG, "joinFilePresenting listener=" + listener);
        if(null == callback || null == listener){
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if(!mSessionValid){
            callback.onFailed(SessionErrorImp.getError(1));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return ;
        }

        if(mFilePresentingProvider != null){
            callback.onFailed(SessionErrorImp.getError(513));
            return ;
        }

        getFilePresentingProvider().joinShare(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {

                getFilePresentingProvider().setComponentValid(true);
                callback.onCompleted(getFilePresentingProvider());
                Log.d(TAG, "JoinFilePresenting successfully");
                postServerLog(TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(SessionError error) {
                // The reset also calls cleanup on the provider that failed to join.
                resetFileShareProvider();
                callback.onFailed(error);
                postServerLog(TAG,"Failed to join File presenting and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
                Log.e(TAG,"Failed to join File presenting and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
            }
        });
    }

    /**
     * Sends one MUTE request for the given participants to the session's binder. An empty list
     * fails with error 2 and nothing is sent to the server.
     */
    @Override
    public void mutePeers(List<Participant> participants, final ApiCallback<Void> callback) {

        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Mute peers failed because of invalid session");
            return ;
        }
        // participants must not be null; only an empty list is handled here.
        if(participants.size() == 0){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return ;
        }

        JsonRequest request = new JsonRequest("MUTE");
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        // A random UUID gives each request its own id.
        request.setRequestId(UUID.randomUUID().toString());
        List<String> rosters = new ArrayList<>();
        // Each Participant is cast to SessionRoster to read its id, so the list must hold the
        // interactor's roster objects. Example: two rosters with ids r1 and r2 produce roster_ids
        // [r1, r2].
        for(Participant participant : participants){
            rosters.add(((SessionRoster)participant).getId());
        }
        request.addDataItem("roster_ids", rosters);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String processId) {

                // Success completes with null, and a finished failure carries the server's code
                // and description. A response that is neither successful nor done leaves the
                // callback untouched. With no callback, both outcomes are only logged.
                if(response.isRequestSuccess()){
                    if(callback != null){
                        callback.onCompleted(null);
                    }else {
                        Log.d(TAG, "Mute peers successfully");
                    }
                }
                else if(response.isRequestDone()){
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(),response.getErrorDescription()));
                    }else{
                        Log.e(TAG,"Failed to mute peers and error code is"
                                + response.getErrorCode()
                                + ", error message is "
                                + response.getErrorDescription());
                    }
                }

            }
        });
    }

    /**
     * Same as mutePeers but sends an UNMUTE request; the empty-list check and the response
     * handling are the same.
     */
    @Override
    public void unmutePeers(List<Participant> participants, final ApiCallback<Void> callback) {

        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "unmute peers failed because of invalid session");
            return ;
        }

        if(participants.size() == 0){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return ;
        }

        JsonRequest request = new JsonRequest("UNMUTE");
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        List<String> rosters = new ArrayList<>();
        for(Participant participant : participants){
            rosters.add(((SessionRoster)participant).getId());
        }
        request.addDataItem("roster_ids", rosters);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String processId) {
                if(response.isRequestSuccess()){
                   if(callback != null){
                       callback.onCompleted(null);
                   }else {
                       Log.d(TAG, "unmutePeers successfully");
                   }
                }
                else if(response.isRequestDone()){
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(),response.getErrorDescription()));
                    }else{
                        Log.e(TAG,"Failed to unmute peers and error code is " + response.getErrorCode()
                                + ", error message is " + response.getErrorDescription());
                    }

                }
            }
        });
    }

    /**
     * Sends MUTE_ALL for the whole session with no roster list, so unlike mutePeers there is no
     * empty-input case.
     */
    @Override
    public void muteAllPeers(final ApiCallback<Void> callback) {

        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Mute all failed because of invalid session");
            return ;
        }

        Log.d(TAG, "muteOthers()");
        JsonRequest request = new JsonRequest("MUTE_ALL");
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String processId) {
                if (response.isRequestSuccess()) {
                    Log.d(TAG, "muteOthers muteAllPeers successfully!");
                    if(callback != null){
                        callback.onCompleted(null);
                    }else {
                        Log.d(TAG, "Mute all peers successfully");
                    }
                } else if (response.isRequestDone()) {
                    Log.e(TAG,"onResponse, fail to muteAllPeers...");
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(),response.getErrorDescription()));
                    }else{
                        Log.e(TAG,"Failed to mute all peers and error code is " + response.getErrorCode()
                                + ", error message is " + response.getErrorDescription());
                    }

                }
            }
        });
    }

    /**
     * Tags one participant. Both the object id and the item id come from the participant's
     * SessionRoster rather than from the interactor's binder. The integer tag is sent as its
     * decimal string, so 5 becomes "5".
     */
    @Override
    public void setParticipantTag(Participant participant, int tag, final ApiCallback<Void> callback) {

        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "set participant tag failed because of invalid session");
            return ;
        }
        JsonRequest req = new JsonRequest("ROSTER_SET_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(((SessionRoster)participant).getObjectId());
        req.setItemId(((SessionRoster)participant).getId());
        req.addDataItem("tag", String.valueOf(tag));
        // Only a success or a done-with-error response reaches the callback.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String processId) {
                if(response.isRequestSuccess()){
                    if(callback != null){
                        callback.onCompleted(null);
                    }
                }
                else if(response.isRequestDone()){
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(),response.getErrorDescription()));
                    }else{
                        Log.e(TAG,"Failed to set participant tag and error code is " + response.getErrorCode()
                                + ", error message is " + response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Start, pause and resume differ only in the RecordingStatus they pass to setRecordingState
     * after the shared validity check.
     */
    @Override
    public void startRecording(final ApiCallback<Void> callback) {

        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Start recording failed because of invalid session");
            return ;
        }
        Log.w(TAG,"startRecording callback="+callback);
        setRecordingState(MxSession.RecordingStatus.STARTED,callback);
    }

    @Override
    public void pauseRecording(final ApiCallback<Void> callback) {
        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Pause recording failed because of invalid session");
            return ;
        }
        Log.w(TAG,"pauseRecording callback="+callback);
        setRecordingState(MxSession.RecordingStatus.PAUSED,callback);
    }

    @Override
    public void resumeRecording(final ApiCallback<Void> callback) {
        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Resume recording failed because of invalid session");
            return ;
        }
        Log.w(TAG,"resumeRecording callback="+callback);
        setRecordingState(MxSession.RecordingStatus.RESUMED,callback);
    }

    /**
     * Shared sender for recording changes. The status enum's value() goes in the state field, and
     * a failure is built from the whole response rather than from its code and description.
     */
    private void setRecordingState( MxSession.RecordingStatus recState, final ApiCallback<Void> callback) {
        JsonRequest request = new JsonRequest("SET_RECORDING_STATE");
        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("state", recState.value());
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String processId) {
                if (response.isRequestSuccess()) {
                    if(callback != null){
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(response));
                    }else Log.e(TAG,"setRecordingState failed. response="+response);
                }
            }
        });
    }

    /**
     * Leaves the meeting as this participant. Whether leaveMeet succeeds or fails, the lifecycle
     * listener gets onSessionEnded after the callback, so owners can tear down on either outcome.
     * With no interactor, the call reports success at once and notifies nobody else.
     */
    @Override
    public void quitSession(final ApiCallback<Void> callback) {
        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Quit session failed because of invalid session");
            return ;
        }
        Log.w(TAG,"quitSession callback="+callback);
        if(mLiveSessionInteractor != null){
            postServerLog(TAG,"quitSession callback="+callback);
            mLiveSessionInteractor.leaveMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if(callback != null){
                        callback.onCompleted(null);
                    }
                    if(mOnLifeCycleEventListener != null){
                        mOnLifeCycleEventListener.onSessionEnded();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(code,message));
                    }
                    if(mOnLifeCycleEventListener != null){
                        mOnLifeCycleEventListener.onSessionEnded();
                    }

                }
            });
        }else {
            if(callback != null){
                callback.onCompleted(null);
            }
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    /**
     * Passes the validity gate and then ends the meeting for everyone through endSession.
     */
    @Override
    public void forceEndSession(@NonNull ApiCallback<Void> callback) {
        if(!mSessionValid){
            if(null != callback){
                callback.onFailed(SessionErrorImp.getError(1));
            }
            Log.e(TAG, "Force end session failed because of invalid session");
            return ;
        }
        endSession(callback);
    }

    /**
     * Example: with 3, 0 and 3 the result is 3.0.3.
     */
    @Override
    public String getVersion() {
        return String.format("%d.%d.%d", VER_MAJOR, VER_MINOR, VER_SP);
    }

    /**
     * Ends the meeting through endMeet. On success the lifecycle listener is told before the
     * callback, and on error only the callback hears of it. If the interactor is already gone, the
     * lifecycle listener is told the session ended and the callback completes.
     */
    private void endSession(final ApiCallback<Void> callback){
        if(mLiveSessionInteractor != null){
            postServerLog(TAG,"endSession callback="+callback);
            mLiveSessionInteractor.endMeet( new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if(null != mOnLifeCycleEventListener){
                       mOnLifeCycleEventListener.onSessionEnded();
                    }
                    if(callback != null){
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + code + " message=" + message);
                    if(callback != null){
                        callback.onFailed(SessionErrorImp.getError(code,message));
                    }
                }
            });


        }else {
            if(null != mOnLifeCycleEventListener){
                mOnLifeCycleEventListener.onSessionEnded();
            }
            if(callback != null){
                callback.onCompleted(null);
            }
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    /**
     * Returns an empty string rather than null once the interactor is gone.
     */
    @Override
    public String getSessionTopic() {
        if(mLiveSessionInteractor != null){
            return mLiveSessionInteractor.getSessionTopic();
        }
        return "";
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        mOnLifeCycleEventListener = listener;
    }

    @Override
    public void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener) {
        mOnRosterRoleChangedListener = listener;
    }

    /**
     * Returns an empty string when the session is invalid, but null when the session is valid and
     * the interactor is gone, so callers should check for both.
     */
    @Override
    public String getSessionId(){
        if(!mSessionValid){
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return new String();
        }
        if(mLiveSessionInteractor != null){
            return mLiveSessionInteractor.getSessionKey();
        }
        return null;
    }

    /**
     * Returns an empty list when the session is invalid, the interactor's list when there is an
     * interactor, and null otherwise.
     */
    @Override
    public List<Participant> getParticipants(){
        if(!mSessionValid){
            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<Participant>();
        }
        if(null != mLiveSessionInteractor){
            return mLiveSessionInteractor.getParticipants();
        }
        return null;
    }

    /**
     * These readiness checks return false when there is no interactor and otherwise defer to it,
     * whatever the valid flag says.
     */
    @Override
    public boolean isAudioConfReady(){
        if(mLiveSessionInteractor != null){
            return mLiveSessionInteractor.isAudioConfReady();
        }
        return false;
    }

    @Override
    public boolean isVideoConfReady(){
        if(mLiveSessionInteractor == null) return false;
        return mLiveSessionInteractor.isVideoConfReady();
    }

    @Override
    public boolean isScreenShareConfReady(){
        if(mLiveSessionInteractor == null) return false;
        return mLiveSessionInteractor.isScreenShareConfReady();
    }

    /**
     * Returns null both for an invalid session and for a missing interactor; otherwise it returns
     * the interactor's own roster entry.
     */
    @Override
    public Participant getMyself(){
        if(!mSessionValid){
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }
        if(mLiveSessionInteractor == null) return null;
        return mLiveSessionInteractor.getMyRoster();
    }


    /**
     * Reports what the interactor says about each component, not whether this session holds a
     * provider for it; onComponentStarted asks that other question through the provider fields. A
     * type with no case falls to default and reports false.
     */
    @Override
    public boolean isComponentStarted(ComponentType type) {

        if(!mSessionValid){
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }
        if(null == mLiveSessionInteractor){
            return false;
        }
        boolean isStarted = false;
        switch (type) {
            case Audio:
                isStarted = mLiveSessionInteractor.isAudioStarted();
                break;
            case Video:
                isStarted = mLiveSessionInteractor.isVideoStarted();
                break;
            case ScreenShare:
                isStarted = mLiveSessionInteractor.isScreenShareStarted();
                break;
            case FilePresenting:
                isStarted = mLiveSessionInteractor.isFileShareStarted();
                break;
            case Chat:
                isStarted = mLiveSessionInteractor.isChatStarted();
                break;
            default:
                break;
        }
        return isStarted;
    }

    /**
     * An invalid session and a missing interactor both read as STOPPED; otherwise the interactor's
     * integer state goes through RecordingStatus.valueOf.
     */
    @Override
    public RecordingStatus getRecordingStatus() {

        if(!mSessionValid){
            Log.e(TAG, "Get recording status failed because of invalid session");
            return MxSession.RecordingStatus.STOPPED;
        }
        if(mLiveSessionInteractor == null){
            return MxSession.RecordingStatus.STOPPED;
        }
        int state = mLiveSessionInteractor.getRecordingState();
        return MxSession.RecordingStatus.valueOf(state);

    }

    /**
     * Reads the session binder's telephone_numbers property as a JSON string and pairs numbers
     * with locations by index.
     */
    @Override
    public List<PhoneNumberInfo> getTelephonyCallinNumbers() {
        if(!mSessionValid){
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<PhoneNumberInfo>();
        }
        ArrayList<MxSession.PhoneNumberInfo> lstNumbersInfo = new ArrayList<>();
        if (mLiveSessionInteractor == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return lstNumbersInfo;
        }
        String jsonStringPhoneNumbers = mBinderSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), null, "telephone_numbers");
        Log.d(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        // An empty property gives an empty list without any parsing.
        if(jsonStringPhoneNumbers.length()>0) {
            try {
                // Expected layout: [[numbers...], [locations...]]
                JSONArray jsonNumbers = new JSONArray(jsonStringPhoneNumbers);
                // With fewer than two inner arrays, the list stays empty.
                if (jsonNumbers.length() > 1) {
                    JSONArray jsonArrNumbers = (JSONArray) jsonNumbers.get(0);
                    JSONArray jsonArrLocations = (JSONArray) jsonNumbers.get(1);
                    // If the lengths differ, no entries are added at all. Example: [[n1, n2], [l1,
                    // l2]] gives two entries, n1 with l1 and n2 with l2, while [[n1, n2], [l1]]
                    // gives none.
                    if (jsonArrNumbers.length() == jsonArrLocations.length()) {
                        for (int i = 0; i < jsonArrNumbers.length(); i++) {
                            MxSession.PhoneNumberInfo info = new MxSession.PhoneNumberInfo();
                            info.number = jsonArrNumbers.getString(i);
                            info.location = jsonArrLocations.getString(i);
                            lstNumbersInfo.add(info);
                        }
                    }
                }

            } catch (JSONException e) {
                // A parse failure part way through the loop still returns the entries added before
                // it.
                e.printStackTrace();
                Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            }
        }
        return lstNumbersInfo;
    }

    /**
     * Creates the audio provider only when both the SDK and the interactor exist, and returns null
     * otherwise. A new provider is initialised with both and given a left listener that resets it.
     * After the user leaves VoIP the field is null again, and the next join builds a fresh
     * provider.
     */
    public AudioProviderImpl getVoipProvider() {
        Log.w(TAG, "getVoipProvider mAudioProvider="+mAudioProvider);
        if(mBinderSdk != null && mLiveSessionInteractor != null){
            if(mAudioProvider == null){
                postServerLog(TAG,"getVoipProvider createProvider");
                mAudioProvider = new AudioProviderImpl(mAppContext);
                mAudioProvider.initWith(mBinderSdk, mLiveSessionInteractor);
                mAudioProvider.setOnLeftListener(new MxVoipProvider.OnVoipLeftListener() {
                    @Override
                    public void onVoipLeft(VoipProvider voipProvider) {
                        postServerLog(TAG,"onVoipLeft");
                        resetVoipProvider();
                    }
                });
            }
            return mAudioProvider;
        }
        Log.e(TAG, "getVoipProvider no BinderSdk");
        return null;
    } 

    /**
     * Unlike getVoipProvider, creates the video provider without checking the SDK or the
     * interactor, passing whatever they hold at that moment. The left listener clears the field
     * through resetVideoProvider.
     */
    public MxVideoProviderImp getVideoProvider() {
        Log.d(TAG, "getVideoProvider mVideoProvider="+mVideoProvider);
        if (mVideoProvider == null) {
            mVideoProvider = new MxVideoProviderImp(mAppContext);
            mVideoProvider.initWith(mBinderSdk, mLiveSessionInteractor);
            mVideoProvider.setOnLeftListener(new MxVideoProvider.OnVideoLeftListener() {
                @Override
                public void onVideoLeft(@NonNull VideoProvider videoProvider) {
                    postServerLog(TAG,"onVideoLeft");
                    resetVideoProvider();
                }
            });
        }
        return mVideoProvider;
    }

    /**
     * Creates the chat provider from the current SDK and interactor; its left listener resets the
     * field so chat can be joined again.
     */
    public ChatProviderImpl getChatProvider(){
        Log.w(TAG, "getChatProvider mChatProvider="+mChatProvider);
        if(mChatProvider == null){
            mChatProvider = new ChatProviderImpl(mBinderSdk,mLiveSessionInteractor);
            mChatProvider.setChatLeftListener(new ChatProviderImpl.OnChatLeftListener() {
                @Override
                public void onChatLeft() {
                    resetChatProvider();
                }
            });
        }
        return mChatProvider;
    }

    /**
     * Creates the screen share provider with the context, SDK and interactor, registers the stop
     * listener, then calls init once, at creation only. The stopped event resets the field.
     */
    public ScreenShareProviderImpl getScreenShareProvider() {
        Log.d(TAG, "getScreenShareProvider mSShareProvider="+mSShareProvider);
        if (mSShareProvider == null) {
            postServerLog(TAG,"getScreenShareProvider create Provider");
            mSShareProvider = new ScreenShareProviderImpl(mAppContext, mBinderSdk, mLiveSessionInteractor );
            mSShareProvider.setOnLifeCycleEventListener(new MxScreenShareProvider.OnLifeCycleEventListener() {
                @Override
                public void onScreenShareStopped() {
                    Log.w(TAG, "onScreenShareStopped");
                    postServerLog(TAG,"onScreenShareStopped");
                    resetScreenShareProvider();
                }
            });
            if(null != mSShareProvider){
                mSShareProvider.init();
            }
        }
        return mSShareProvider;
    }

    /**
     * Builds the file presenting provider in the same order: construct it, register the stopped
     * listener, then call init.
     */
    public FilePresentingProviderImpl getFilePresentingProvider(){
        if(mFilePresentingProvider == null){
            mFilePresentingProvider = new FilePresentingProviderImpl(mAppContext, mBinderSdk, mLiveSessionInteractor);
            mFilePresentingProvider.setLifecycleListener(new MxFilePresentingProvider.OnLifecycleEventListener() {
                @Override
                public void onFilePresentingStopped() {
                    Log.w(TAG, "onFilePresentingStopped");
                    resetFileShareProvider();
                }
            });
            if(null != mFilePresentingProvider){
                mFilePresentingProvider.init();
            }
        }
        return mFilePresentingProvider;
    }

    /**
     * Both presenting queries read the interactor's state and return false once the interactor has
     * been released.
     */
    public boolean isFilePresenting(){
        if(mLiveSessionInteractor!=null){
            return mLiveSessionInteractor.isFileShareStarted();
        }
        return false;
    }

    public boolean isScreenSharing(){
        if(mLiveSessionInteractor!=null){
            return mLiveSessionInteractor.isScreenShareStarted();
        }
        return false;
    }
    /**
     * Any status other than STOPPED counts, so a paused recording still returns true.
     */
    public boolean isSessionRecording() {
        if (mLiveSessionInteractor != null) {
            int state = mLiveSessionInteractor.getRecordingState();
            MxSession.RecordingStatus recState = MxSession.RecordingStatus.valueOf(state);
            if(recState != MxSession.RecordingStatus.STOPPED)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Example outcomes: no pages gives false, one screen share page gives false, one ordinary page
     * gives true, and two or more pages of any kind give true.
     */
    @Override
    public boolean hasFilesToSave(){
        if(mLiveSessionInteractor == null) return false;

        // A single screen share page alone has nothing to save.
        if(mLiveSessionInteractor.getAllPages().size()==1){
            return !((BinderPage) mLiveSessionInteractor.getAllPages().get(0)).isScreenShare();
        }
        else{
            return mLiveSessionInteractor.getAllPages().size()>0;
        }
    }

    /**
     * Returns null, not an empty list, when the interactor is gone.
     */
    @Override
    public List<EntityBase> getAllPages(){
        if(mLiveSessionInteractor != null){
            return mLiveSessionInteractor.getAllPages();
        }
        return null;
    }

    @Override
    public BinderObject getBinderObject(){
        if(mLiveSessionInteractor != null){
            return mLiveSessionInteractor.getBinderObject();
        }
        return null;
    }

    /**
     * Elapsed-time and update events only go to the server log; nothing is passed on to listeners.
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        postServerLog(TAG, "onSessionTimeElapsed timeInSeconds="+timeInSeconds);
    }

    @Override
    public void onSessionUpdated() {
        postServerLog(TAG,"onSessionUpdated ");
    }

    /**
     * Passes the end to the session listener first, with this session as the argument, then to the
     * lifecycle listener; either one may be null.
     */
    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onSessionEnded(this);
        }
        if(mOnLifeCycleEventListener != null){
            mOnLifeCycleEventListener.onSessionEnded();
        }
    }

    /**
     * Expiry is logged locally and to the server, and nothing more.
     */
    @Override
    public void onSessionExpired() {
        Log.w(TAG,"onSessionExpired");
        postServerLog(TAG,"onSessionExpired ");

    }

    /**
     * A disconnect reaches the session listener as the start of reconnecting; onSessionReconnected
     * reports the matching end.
     */
    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG,"onSessionDisconnected ");
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onSessionStartReconnecting(this);
        }
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG,"onSessionReconnected ");
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onSessionReconnected(this);
        }
    }

    /**
     * The interactor's integer state goes through RecordingStatus.valueOf before it reaches the
     * session listener.
     */
    @Override
    public void onSessionRecordStateChanged(int state) {

        postServerLog(TAG,"onSessionRecordStateChanged state="+state);
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onSessionRecordStatusChanged(RecordingStatus.valueOf(state));
        }
    }

    /**
     * Role changes go to the roster-role listener when one is set.
     */
    @Override
    public void onPresenterChanged() {
        postServerLog(TAG,"onPresenterChanged ");
        if(mOnRosterRoleChangedListener != null){
            mOnRosterRoleChangedListener.onPresenterChanged();
        }
    }

    @Override
    public void onHostChanged() {
        postServerLog(TAG,"onPresenterChanged ");
        if(mOnRosterRoleChangedListener != null){
            mOnRosterRoleChangedListener.onHostChanged();
        }
    }

    /**
     * Calls every reset, even for providers that are already null, since each reset checks or
     * tolerates null. It runs from cleanup after the interactor has been released.
     */
    private void clearComponentsBeforeFinish(){
        Log.w(TAG, "clearComponentsBeforeFinish");
        postServerLog(TAG,"clearComponentsBeforeFinish ");

        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFileShareProvider();
    }

    /**
     * Roster enter, update and left events are logged and passed unchanged to the session
     * listener.
     */
    @Override
    public void onRosterEnter(Participant participant) {
        postServerLog(TAG, "onRosterEnter participant="+participant);
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onRosterEnter(participant);
        }
    }

    @Override
    public void onRosterUpdate(Participant participant) {
        postServerLog(TAG, "onRosterUpdate participant="+participant);
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onRosterUpdate(participant);
        }
    }

    @Override
    public void onRosterLeft(Participant participant) {
        postServerLog(TAG, "onRosterLeft participant="+participant);
        if(mOnSessionEventsListener != null){
            mOnSessionEventsListener.onRosterLeft(participant);
        }
    }

    /**
     * Without an interactor, the user is neither host nor presenter.
     */
    @Override
    public boolean isHost() {
        if(mLiveSessionInteractor == null) return false;
        return mLiveSessionInteractor.isHost();
    }

    @Override
    public boolean isPresenter() {
        if(mLiveSessionInteractor == null) return false;
        return mLiveSessionInteractor.isPresenter();
    }

    /**
     * Defined as not host, so a presenter who isn't host counts as an attendee, and with no
     * interactor this returns true.
     */
    @Override
    public boolean isAttendee() {
        return !isHost();
    }

    /**
     * Exposes the same interactor the providers were built with; it is null after cleanup.
     */
    @Override
    public LiveSessionInteractor getLiveSessionInteractor(){
        return mLiveSessionInteractor;
    }

    /**
     * When the interactor is gone, writes a fixed local error line and drops the given module and
     * message.
     */
    @Override
    public void postServerLog(String moduleName, String message) {

        if(mLiveSessionInteractor != null){
            mLiveSessionInteractor.postServerLog(moduleName,message);
        }else {
            Log.e(TAG,"postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    /**
     * The interactor's result is not passed on, so this method cannot tell its caller whether the
     * host change worked.
     */
    @Override
    public void setHostTo(Participant participant) {
        postServerLog(TAG,"setHostTo participant="+participant);
        mLiveSessionInteractor.setHostTo(participant, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * Same as setHostTo, but for the presenter role.
     */
    @Override
    public void setPresenterTo(Participant participant) {
        postServerLog(TAG,"setPresenterTo participant="+participant);
        mLiveSessionInteractor.setPresenterTo(participant, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * Unlike most host actions, checks for the interactor rather than the valid flag, and reports
     * error 3 with its own message when the interactor is missing.
     */
    @Override
    public void reclaimHost(final ApiCallback<Void> callback) {

        if(mLiveSessionInteractor == null){
            Log.e(TAG,"reclaimHost mLiveSessionInteractor is null");
            if(callback != null){
                callback.onFailed(SessionErrorImp.getError(3,"Session isn't initialized!"));
            }
            return ;
        }
        postServerLog(TAG,"reclaimHost ");
        mLiveSessionInteractor.reclaimHost(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                if(callback != null){
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(callback != null){
                    callback.onFailed(SessionErrorImp.getError(code, message));
                }else {
                    Log.e(TAG,"reclaimHost onError code="+code+" message="+message);
                }
            }
        });
    }

    /**
     * Delegates the comparison to the interactor; if the interactor is gone, the callback is never
     * invoked.
     */
    @Override
    public void IsSameUser(SessionRoster roster1, SessionRoster roster2, Interactor.Callback<Void> callback) {
        if(mLiveSessionInteractor != null){
            mLiveSessionInteractor.sameUser(roster1,roster2,callback);
        }
    }

    /**
     * Every reset calls cleanup on the provider before dropping it, so a reset is where a
     * component is released.
     */
    private void resetVoipProvider(){
        Log.w(TAG, "resetVoipProvider mAudioProvider="+mAudioProvider);
        if(mAudioProvider != null) {
            mAudioProvider.cleanup();
            mAudioProvider = null;
        }
    }

    private void resetChatProvider(){
        if(mChatProvider != null) {
            mChatProvider.cleanup();
            mChatProvider = null;
        }
    }

    /**
     * Clears the field whether or not a provider existed, so after the call the field is always
     * null.
     */
    private void resetVideoProvider() {
        Log.d(TAG, "resetVideoProvider mVideoProvider="+mVideoProvider);
        if (mVideoProvider != null) {
            mVideoProvider.cleanup();
        }
        mVideoProvider = null;
    }

    private void resetScreenShareProvider(){
        Log.d(TAG, "resetScreenShareProvider mSShareProvider="+mSShareProvider);
        if (mSShareProvider != null) {
            mSShareProvider.cleanup();
        }
        mSShareProvider = null;
    }

    private void resetFileShareProvider(){
        Log.d(TAG, "resetFileShareProvider mFilePresentingProvider="+mFilePresentingProvider);
        if(mFilePresentingProvider != null){
            mFilePresentingProvider.cleanup();
            mFilePresentingProvider = null;
        }
    }

    /**
     * Reads only an existing screen share provider and never creates one, so it returns null while
     * screen share isn't joined.
     */
    @Override
    public Bitmap getMonitorBitmap(){
        if(mSShareProvider != null){
            return mSShareProvider.getMonitorBitmap();
        }
        return null;
    }

    /**
     * Example: another participant starts video while this session has no video provider, so the
     * listener gets onComponentStarted(this, Video). If this session has already joined video, the
     * event is not passed on.
     */
    @Override
    public void onComponentStarted(ComponentType type) {

        // Only notify about components this session hasn't joined yet.
        boolean needNotify = false;
        switch (type) {
            case Audio:
                if(null == mAudioProvider){
                    needNotify = true;
                }
                break;
            case Video:
                if(null == mVideoProvider){
                    needNotify = true;
                }
                break;
            case ScreenShare:
                if(null == mSShareProvider){
                    needNotify = true;
                }
                break;
            case FilePresenting:
                if(null == mFilePresentingProvider){
                    needNotify = true;
                }
                break;
            case Chat:
                if(null == mChatProvider){
                    needNotify = true;
                }
                break;
            default:
                break;
        }
        // A session listener is also required, so component starts that arrive before joinSession
        // stores one are dropped.
        if(null != mOnSessionEventsListener && needNotify){
            mOnSessionEventsListener.onComponentStarted(this,type);
        }
    }
}
