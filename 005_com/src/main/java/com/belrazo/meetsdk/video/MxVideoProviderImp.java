/*
 * Connects a native audio/video engine to the session's video API and keeps one VideoTrack per
 * roster id for the joined conference. `initWith` must run first: it stores the binder SDK and
 * live session and subscribes to session video events. `joinVideo` calls `startJoin`. If the
 * conference address property is empty, the join is deferred until the conference-started event.
 * Otherwise it creates the engine, fills the config from binder properties and asks the engine to
 * join. The engine reports back through the `IAVProviderSink` methods, which set `joined`, finish
 * the join callback, add or remove tracks, and forward events to the listener. `quitVideo` or
 * `cleanup` releases the engine and drops the session and SDK references.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.util.ErrorConverter;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.IAVProviderSink;
import com.belrazo.mxvideo.IMXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;
import com.belrazo.util.OnServerLogListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the engine's sink: `MXAVProvider.createInst` receives this object, so the engine's
 * status, broadcast, error and track callbacks all arrive here.
 */
public class MxVideoProviderImp implements MxComponent, MxVideoProvider, IAVProviderSink {

    // Retries the join once the video conference has been started on the server.
    private interface JoinRetry {
        void retry();
    }

    private static final String logTag = MxVideoProviderImp.class.getSimpleName();

    /**
     * Becomes true only when the engine reports `kAVVideoStatusJoined`, and false again in
     * `cleanupSession`. The getters, `quitVideo` and `setSpotlightVideoTrack` check it, so they
     * refuse to work while a join is still connecting.
     */
    private boolean joined;
    private Context context;
    /**
     * Non-null from successful engine creation until `cleanupSession`. `joinVideo` checks it
     * rather than `joined`, so a second join rejects with 1282 even while the first is still
     * connecting.
     */
    private IAVProvider avProvider;
    /**
     * Used once: it is cleared after `onCompleted` or `onFailed`. While it is set, every engine
     * error fails the join instead of reaching the camera or disconnect handling.
     */
    private ApiCallback<Void> joinCallback;
    private CameraCaptureImp cameraCapture;
    private MxBinderSdk binderSdk;
    private LiveSessionInteractor liveSession;
    private LiveSessionEvents liveSessionEvents;
    private IMXAVConfig.VideoConfig videoConfig;
    /**
     * Maps roster (participant) id to track. The concurrent map lets `removeAllTracks` remove
     * entries while it walks the key set.
     */
    private ConcurrentHashMap<String, VideoTrack> videoTracks;
    /**
     * Set locally by `setSpotlightVideoTrack` and also by the engine's spotlight event. It is null
     * when no spotlight is set.
     */
    private VideoTrackImp spotlightTrack;
    private VideoProvider.OnVideoEventListener videoListener;
    private OnVideoLeftListener leftListener;
    /**
     * Holds at most one deferred join. `startJoin` creates it only when none is pending, so
     * repeated deferrals do not stack.
     */
    private JoinRetry pendingJoin;

    public MxVideoProviderImp(Context context) {
        // One config object is reused across joins, and `applyVideoConfig` overwrites its fields
        // on each join.
        this.videoConfig = new IMXAVConfig.VideoConfig();
        this.joined = false;
        this.context = context;
    }

    /**
     * Must be called before `joinVideo`, because `startJoin` reads both `binderSdk` and
     * `liveSession` without null checks. It also creates a fresh track map and the camera capture
     * bound to this provider.
     */
    public void initWith(MxBinderSdk sdk, LiveSessionInteractor session) {
        binderSdk = sdk;
        liveSession = session;
        cameraCapture = new CameraCaptureImp(this);
        videoTracks = new ConcurrentHashMap<>();
        // Events are scoped to the live session's binder id. The subscription is torn down in
        // `cleanupSession`.
        liveSessionEvents = new LiveSessionEvents(binderSdk, liveSession.getBinderId());
        liveSessionEvents.setOnVideoEventCallback(new LiveSessionEvents.OnVideoEventListener() {
            @Override
            public void onVideoConfStarted() {
                // This runs the join that startJoin deferred. pendingJoin is cleared before the
                // retry runs, so a retry that defers again stays pending for the next event.
                if (pendingJoin != null) {
                    JoinRetry retry = pendingJoin;
                    pendingJoin = null;
                    retry.retry();
                }
            }

            @Override
            public void onVideoConfUpdated() { }

            @Override
            public void onVideoConfEnded() { }
        });
        liveSessionEvents.subscribeEvents();
    }

    @Override
    public CameraCapture getCameraCapture() {
        // Returns null both before the engine confirms the join and after cleanup;
        // `cleanupSession` also nulls `cameraCapture`.
        if (!joined) {
            com.belrazo.util.Log.e(logTag, "Component invalid return null cameracapture!");
            return null;
        }

        return cameraCapture;
    }

    @Override
    public VideoTrack getSpotlightVideoTrack() {
        if (!joined) {
            com.belrazo.util.Log.e(logTag, "Component invalid return null spotlight video track!");
            return null;
        }
        return spotlightTrack;
    }

    @Override
    public List<VideoTrack> getVideoTracks() {
        if (!joined) {
            com.belrazo.util.Log.e(logTag, "Component invalid return empty track list!");
            return new ArrayList<VideoTrack>();
        }

        // Returns a snapshot copy, so callers can't change the map. Its order follows the hash
        // map, not join order.
        return new ArrayList<VideoTrack>(videoTracks.values());
    }

    public void joinVideo(VideoProvider.OnVideoEventListener providerListener, ApiCallback<Void> callback) {

        com.belrazo.util.Log.w(logTag, "joinVideo");

        // A non-null engine means a join is in progress or done. The caller gets 1282 and the
        // current join is left untouched.
        if (null != avProvider) {
            if (null != callback)
                callback.onFailed(SessionErrorImp.getError(1282));

            com.belrazo.util.Log.e(logTag, "Already joined video");
            return;
        }

        // The callback completes later, from `onAVStatusNotification` or
        // `onAVStatusErrorNotification`. It fails at once with 261 only if the engine can't be
        // created. If the join is deferred, the callback is held until the conference starts.
        joinCallback = callback;
        videoListener = providerListener;
        startJoin();
    }

    @Override
    public void quitVideo(ApiCallback<Void> callback) {

        com.belrazo.util.Log.w(logTag, "leaveVideo");

        // A join that has not yet reached the joined status is rejected with 260 here; `cleanup()`
        // is the way to tear that state down.
        if (!joined) {
            if (null != callback)
                callback.onFailed(SessionErrorImp.getError(260));

            return;
        }

        // Clears the session and SDK references, so `initWith` is needed again before another
        // join. The left listener is notified after teardown and before the caller's callback.
        cleanupSession();

        if (null != leftListener)
            leftListener.onVideoLeft(this);

        if (null != callback)
            callback.onCompleted(null);
    }

    @Override
    public void setSpotlightVideoTrack(VideoTrack track, ApiCallback<Void> callback) {

        if (false == joined) {
            if (null != callback)
                callback.onFailed(SessionErrorImp.getError(260));
            com.belrazo.util.Log.e(logTag, "Set spotlight track failed because of invalid component");
            return;
        }

        if (null != track) {
            // The cast means only tracks made by this provider are accepted. Tracks are looked up
            // by their sender's participant id, which is the map key.
            VideoTrackImp videoTrack = (VideoTrackImp) track;

            if (!videoTracks.containsKey(videoTrack.getSender().getParticipantId())) {
                com.belrazo.util.Log.e(logTag, "setSpotlight, Can not find such track");
                // An unknown track still reports success. The spotlight stays as it was and
                // nothing is sent to the engine.
                if (null != callback)
                    callback.onCompleted(null);
                return;
            }

            // The engine gets the roster id and the local field is updated at once. A later
            // `onAVVideoSpotlightChanged` from the engine can still replace it.
            avProvider.setSpotlight(videoTrack.getSender().getParticipantId());
            com.belrazo.util.Log.i(logTag, "setSpotlight, Set spotlight to rosterID " + videoTrack.getSender().getParticipantId());
            spotlightTrack = videoTrack;
        } else {
            // Passing null to the engine clears the spotlight for the conference.
            avProvider.setSpotlight(null);
            com.belrazo.util.Log.i(logTag, "setSpotlight, Cancle the spotlight");
            spotlightTrack = null;
        }

        if (null != callback)
            callback.onCompleted(null);
    }

    @Override
    public boolean isComponentValid() {
        return joined;
    }

    /**
     * Only the joined status has an effect; other statuses are just logged. The `iSelf` flag
     * becomes the broadcast flag of the `JOIN_VIDEO` request sent to the server.
     */
    public void onAVStatusNotification(IMXAVConfig.MXVideoStatus status, boolean iSelf) {
        com.belrazo.util.Log.i(logTag, "onAVStatusNotification, status=" + status);

        // `joined` is set before the callback runs, so code inside `onCompleted` can already use
        // the getters.
        if (IMXAVConfig.MXVideoStatus.kAVVideoStatusJoined == status) {
            joined = true;
            if (null != joinCallback) {
                joinCallback.onCompleted(null);
                joinCallback = null;
            }

            notifyVideoJoined(iSelf);
        }
    }

    /**
     * The engine's status number is the MXVideoStatus ordinal.
     */
    @Override
    public void onAVStatusNotification(int status, long code, boolean started) {
        // The engine's code is ignored and `started` is passed on as the self flag. A status
        // outside the enum range throws `ArrayIndexOutOfBoundsException`.
        onAVStatusNotification(IMXAVConfig.MXVideoStatus.values()[status], started);
    }

    /**
     * The engine's broadcast (recording) state names no roster's video; nothing here shows it.
     */
    @Override
    public void onAVVideoBroadcasted(boolean started) {
    }

    /**
     * Turns the engine's code pair into a `SessionError` for the video component. A pending join
     * takes every error. After the join, only code 1283 (routed to the camera) and code 3 (treated
     * as a disconnect) are acted on; all other codes are only logged.
     */
    public void onAVStatusErrorNotification(int error, int errorType) {

        com.belrazo.util.Log.i(logTag, "onAVStatusErrorNotification, code=" + error + " codeType=" + errorType);
        SessionError err = ErrorConverter.convert(MxSession.ComponentType.Video, errorType, error);

        if (null != joinCallback) {
            joinCallback.onFailed(err);
            joinCallback = null;
        } else {
            if (err.getErrorCode() == 1283) {
                if (null != cameraCapture) {
                    cameraCapture.onCameraError(error, errorType);
                }
            } else if (err.getErrorCode() == 3) {
                if (leftListener != null) {
                    leftListener.onVideoLeft(this);
                }
                if (null != videoListener) {
                    videoListener.onVideoDisconnected(this, err);
                }
            }
        }
    }

    /**
     * Events are routed by who owns the roster id. An unknown participant with no track is
     * ignored. An unknown participant that still has a track goes to the peer path, so its track
     * can still be removed.
     */
    public void onAVVideoBroadcasted(int broadcasted, String rosterID) {
        com.belrazo.util.Log.i(logTag, "onAVVideoBroadcasted, rosterID=" + rosterID + " broadcasted=" + broadcasted);

        if (liveSession == null){
            com.belrazo.util.Log.w(logTag, "onAVVideoBroadcasted, mLiveSessionModel == null!");
            return;
        }

        Participant participant = liveSession.getParticipantByRosterId(rosterID);
        if (participant == null) {
            com.belrazo.util.Log.w(logTag, "onAVVideoBroadcasted and participant = null");
            if(!videoTracks.containsKey(rosterID)){
                return;
            }
        }

        // The self path turns the code into a boolean where any non-zero value means broadcasting.
        // The peer path keeps the raw code (0, 1 or 2).
        if (participant != null && participant.isMyself())
            onSelfVideoBroadcasted(broadcasted != 0, rosterID);
        else
            onPeerVideoBroadcasted(broadcasted, rosterID);
    }

    public void onAVVideoBlockedStatus(boolean isBlocked, String rosterID) {
        com.belrazo.util.Log.i(logTag, "onAVVideoBlockedStatus, rosterID=" + rosterID + " isBlocked=" + isBlocked);

        // Events for roster ids without a track are dropped, so blocked state is tracked only for
        // known tracks.
        if (!videoTracks.containsKey(rosterID)) {
            com.belrazo.util.Log.w(logTag, "onAVVideoBlockedStatus, Can not find the track");
            return;
        }

        VideoTrackImp videoTrack = (VideoTrackImp) videoTracks.get(rosterID);
        // The flag is stored on the track before listeners hear of it, so a listener that reads
        // the track sees the new value.
        videoTrack.setVideoBlocked(isBlocked);

        if (null != videoListener) {
            videoListener.onVideoTrackStuckStatusChanged(this, videoTrack, isBlocked);
        }
    }

    public void onAVVideoSizeChanged(int width, int height, String rosterID) {
        com.belrazo.util.Log.i(logTag, "onAVVideoSizeChanged, rosterID=" + rosterID + " width=" + width + " height=" + height);

        if (!videoTracks.containsKey(rosterID)) {
            com.belrazo.util.Log.w(logTag, "onAVVideoSizeChanged, Can not find the track");
            return;
        }

        VideoTrackImp videoTrack = (VideoTrackImp) videoTracks.get(rosterID);
        // A new dimension object is built for each event and shared by the track and the listener.
        VideoTrack.VideoDimension videoDimension = new VideoTrack.VideoDimension();
        videoDimension.width = width;
        videoDimension.height = height;

        videoTrack.setVideoDimension(videoDimension);

        if (null != videoListener) {
            videoListener.onVideoTrackDimensionChanged(this, videoTrack, videoDimension);
        }
    }

    public void onAVVideoActiveSpeakerChanged(String rosterID) {
        com.belrazo.util.Log.i(logTag, "onAVVideoActiveSpeakerChanged, rosterID=" + rosterID);

        // The active speaker is not stored; it is only forwarded, and only when that roster has a
        // track.
        if (!videoTracks.containsKey(rosterID)) {
            com.belrazo.util.Log.w(logTag, "onAVVideoActiveSpeakerChanged, Can not find the track");
            return;
        }

        VideoTrackImp videoTrack = (VideoTrackImp) videoTracks.get(rosterID);
        if (null != videoListener) {
            videoListener.onActiveSpeakerVideoTrackChanged(this, videoTrack, rosterID);
        }
    }

    public void onAVVideoSpotlightChanged(String rosterID) {
        com.belrazo.util.Log.i(logTag, "onAVVideoSpotlightChanged, rosterID=" + rosterID);

        VideoTrackImp videoTrack = null;
        // A null roster id clears the spotlight. An unknown non-null id is ignored, which leaves
        // the previous spotlight in place.
        if (null != rosterID) {
            if (!videoTracks.containsKey(rosterID)) {
                com.belrazo.util.Log.w(logTag, "onAVVideoSpotlightChanged, Can not find the track");
                return;
            }

            videoTrack = (VideoTrackImp) videoTracks.get(rosterID);
        }

        spotlightTrack = videoTrack;

        if (null != videoListener) {
            videoListener.onSpotlightVideoTrackChanged(this, videoTrack);
        }
    }

    public void onAVVideoSelfVideoEnabled(boolean enabled) {
        com.belrazo.util.Log.i(logTag, "onAVVideoSelfVideoEnabled, isEnabled=" + enabled);

        if (liveSession == null) {
            com.belrazo.util.Log.w(logTag, "onAVVideoSelfVideoEnabled, mLiveSessionModel == null!");
            return;
        }

        Participant myself = liveSession.getMyRoster();

        // When enabled, the camera's existing local track is reused if there is one. Otherwise a
        // new Local track is made for the user's own roster and replaces any map entry under that
        // id.
        if (enabled) {
            VideoTrackImp videoTrack = (VideoTrackImp) cameraCapture.getLocalVideoTrack();
            if (null == videoTrack) {
                videoTrack = new VideoTrackImp(this);
                videoTrack.setVideoTrackType(VideoTrack.VideoTrackType.Local);
                videoTrack.setParticipant(myself);

                if (videoTracks.containsKey(myself.getParticipantId())) {
                    videoTracks.remove(myself.getParticipantId());
                }

                videoTracks.put(myself.getParticipantId(), videoTrack);
            }

            cameraCapture.setLocalVideoTrack(videoTrack);

            // `onVideoTrackAdded` fires even when an existing local track was reused, so listeners
            // may see it more than once.
            if (null != videoListener) {
                com.belrazo.util.Log.i(logTag, "onAVVideoSelfVideoEnabled, onVideoTrackAdded rosterID=" + myself.getParticipantId());
                videoListener.onVideoTrackAdded(this, videoTrack);
            }

            // The local track starts blocked. It is unblocked only when `onSelfVideoBroadcasted`
            // later reports broadcasting as true.
            videoTrack.setVideoBlocked(true);
            if (null != videoListener) {
                com.belrazo.util.Log.i(logTag, "onAVVideoSelfVideoEnabled, onVideoBlockStatusChanged - isBlocked=true rosterID=" + myself.getParticipantId());
                videoListener.onVideoTrackStuckStatusChanged(this, videoTrack, true);
            }

        } else {
            if (null == cameraCapture.getLocalVideoTrack()) {
                com.belrazo.util.Log.e(logTag, "onAVVideoSelfVideoEnabled, local track is null");
                return;
            }

            VideoTrackImp videoTrack = (VideoTrackImp) cameraCapture.getLocalVideoTrack();
            // The track is detached from the camera first. It is removed and cleaned up only if
            // the map still holds it under the user's own id.
            cameraCapture.setLocalVideoTrack(null);

            if (videoTracks.containsKey(myself.getParticipantId())) {
                videoTracks.remove(myself.getParticipantId());

                if (null != videoListener) {
                    com.belrazo.util.Log.i(logTag, "onAVVideoSelfVideoEnabled, onVideoTrackRemoved rosterID=" + myself.getParticipantId());
                    videoListener.onVideoTrackRemoved(this, videoTrack);
                }

                // Cleanup runs after `onVideoTrackRemoved`, so listeners get the track before it
                // is released.
                videoTrack.cleanup();
            }
        }
    }

    @Override
    public IAVProvider getAvProvider() {
        return avProvider;
    }

    @Override
    public void setOnLeftListener(OnVideoLeftListener listener) {

        leftListener = listener;
    }

    @Override
    public void cleanup() {
        com.belrazo.util.Log.i(logTag, "cleanup");
        cleanupSession();
    }

    @Override
    public void onSessionReconnecting() {

    }

    @Override
    public void onSessionReconnected() {

    }

    @Override
    public void onSessionReconnectingTimeout() {

    }

    @Override
    public void postLogToServer(String log) {
        // After `cleanupSession` sets `liveSession` to null, messages go to the local warning log
        // instead of the server.
        if (liveSession == null) {
            com.belrazo.util.Log.w("ClientToServerLog", log);
        } else {
            liveSession.postServerLog("MxVideoProviderImpl", log);
        }
    }

    private void startJoin() {
        // While the conference address property is empty, the join is parked in `pendingJoin`.
        // When the conference-started event runs the retry, it calls `startJoin` again and repeats
        // this check, so it may defer once more.
        if (isServerInfoNotReady()) {
            if (pendingJoin == null) {
                pendingJoin = new JoinRetry() {
                    @Override
                    public void retry() {
                        startJoin();
                    }
                };
            }
            return;
        }

        // The engine is created only once per session. After a join that reached this point,
        // `joinVideo` rejects further calls until cleanup.
        if (null == avProvider) {

            postLogToServer("joinVideoImp need initialize Video Module");
            try {
                boolean result = MXAVProvider.createInst(context, this);

                // Creation failure ends the join with 261 and leaves `avProvider` null, so a later
                // `joinVideo` can try again.
                if (!result) {
                    if (null != joinCallback) {
                        joinCallback.onFailed(SessionErrorImp.getError(261));
                        joinCallback = null;
                    }
                    return;
                }
                avProvider = MXAVProvider.getInst();
                // The engine's server-bound log lines go to the live session via
                // `postLogToServer`.
                avProvider.setOnServerLogListener(new OnServerLogListener() {
                    public void onOutputServerLog(int logLevel, final String log) {
                        postLogToServer(log);
                    }
                });
                avProvider.setNativeLogLevel(MXLogLevel.Info);
                avProvider.setOnNativeLogListener(new OnNativeLogListener() {
                    public void onOutputLocalLog(String tag, MXLogLevel level, String log) {
                        // Engine Info lines are written at debug level. The switch has no default
                        // case, so levels other than Error, Warn and Info are dropped.
                        switch (level) {
                            case Error:
                                com.belrazo.util.Log.e("MXVideo_JNI", log);
                                break;
                            case Warn:
                                com.belrazo.util.Log.w("MXVideo_JNI", log);
                                break;
                            case Info:
                                com.belrazo.util.Log.d("MXVideo_JNI", log);
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                // Resetting to null keeps `joinVideo`'s "already joined" check from blocking a
                // retry after a failed setup.
                avProvider = null;
                e.printStackTrace();

                if (null != joinCallback) {
                    joinCallback.onFailed(SessionErrorImp.getError(261));
                    joinCallback = null;
                }
                return;
            }
        }

        postLogToServer("joinVideoImp get configuration");
        // The config must be filled before `joinVideo`, because the engine reads the meeting id,
        // token, ports and roster id from it.
        applyVideoConfig();

        postLogToServer("joinVideoImp start joinVideo");

        NetworkProxy proxy = null;
        // A proxy is copied field by field only when one is configured with a non-empty host.
        // Otherwise null is passed to the engine.
        if (MXProxyInfoUtil.getInstance().getProxy() != null && !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
            proxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
            proxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;
            proxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
            proxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;
            proxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
            proxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
            proxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
        }
        // The result arrives later through `onAVStatusNotification` or
        // `onAVStatusErrorNotification`.
        avProvider.joinVideo(videoConfig, proxy);
    }

    private void removeAllTracks() {

        // The `AbstractMap` cast makes the call bind to the `keySet()` that returns a plain `Set`.
        // The loop removes entries as it goes, which the concurrent map's iterator permits.
        Set<String> rosterSet = ((AbstractMap) videoTracks).keySet();
        for(String rosterID : rosterSet) {
            VideoTrackImp videoTrack = (VideoTrackImp) videoTracks.get(rosterID);
            videoTracks.remove(rosterID);

            if (null == videoTrack)
                continue;

            // The user's own track is also detached from the camera, and the camera is switched
            // off with no callback.
            if (videoTrack.getSender().isMyself() && null != cameraCapture.getLocalVideoTrack()) {

                cameraCapture.setLocalVideoTrack(null);
                cameraCapture.switchOffCamera(null);
            }

            // Each track is removed from the map before `onVideoTrackRemoved`, and cleaned up only
            // after it.
            if (null != videoListener)
                videoListener.onVideoTrackRemoved(this, videoTrack);

            videoTrack.cleanup();
        }

        // Catches any entries added while the loop was running.
        videoTracks.clear();
    }

    private void cleanupSession() {
        postLogToServer("leaveVideoImp");

        // Cleared first, so getters called from listener callbacks during teardown already see the
        // component as invalid.
        joined = false;

        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }

        // Must run while `cameraCapture` is still set, since it switches off the camera for the
        // user's own track.
        removeAllTracks();

        if (null != cameraCapture) {
            cameraCapture = null;
        }

        if (null != spotlightTrack) {
            spotlightTrack = null;
        }

        if (null != avProvider) {

            // `LEAVE_VIDEO` is sent only if an engine existed. It must run before `liveSession` is
            // nulled below, because it reads the binder id.
            notifyVideoLeft();
            avProvider.leaveVideo();
            // Releasing the shared instance lets the next join create a fresh engine.
            MXAVProvider.releaseInst();
            avProvider = null;
        }

        liveSession = null;
        binderSdk = null;
    }

    private void notifyVideoLeft() {
        JsonRequest request = new JsonRequest("LEAVE_VIDEO");
        // Reads `liveSession` before the SDK check, so it needs a live session even when no
        // request can be sent.
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());

        if (null == binderSdk) {
            return;
        }

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                // A success is logged locally and to the server. A finished but failed request
                // logs an error. A response that is neither is ignored.
                if (response.isRequestSuccess()) {
                    postLogToServer("notifyVideoLeftStatus successfully");

                    com.belrazo.util.Log.i(logTag, "notifyVideoLeftStatus, notifyVideoLeftStatus successfully!");
                } else if (response.isRequestDone()) {
                    postLogToServer("notifyVideoLeftStatus failed");
                    com.belrazo.util.Log.e(logTag, "notifyVideoLeftStatus, fail to notifyVideoLeftStatus...");
                }

            }
        });
    }

    /**
     * Called once when the engine joins and again on every self broadcast change, so the server
     * gets the latest broadcast flag each time.
     */
    private void notifyVideoJoined(boolean broadcasted) {
        postLogToServer("notifyVideoJoinedStatus broadcasted=" + broadcasted);

        if (liveSession == null) {
            com.belrazo.util.Log.w(logTag, "notifyVideoJoinedStatus, mLiveSessionModel == null!");
            return;
        }

        JsonRequest request = new JsonRequest("JOIN_VIDEO");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        // Example: a self broadcast event with code 1 sends `"broadcast": true`, and code 0 sends
        // false.
        request.addDataItem("broadcast", broadcasted);

        // Without an SDK the request is built but never sent.
        if (null == binderSdk) {
            return;
        }

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {

                    com.belrazo.util.Log.i(logTag, "notifyVideoJoinedStatus, notifyVideoJoinedStatus successfully!");
                } else if (response.isRequestDone()) {
                    com.belrazo.util.Log.e(logTag, "notifyVideoJoinedStatus, fail to notifyVideoJoinedStatus...");
                }
            }
        });
    }

    private boolean isServerInfoNotReady() {
        String ServerAddress = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_address");
        postLogToServer("serverInfoNotReady and serverAddress is " + ServerAddress);
        com.belrazo.util.Log.i(logTag, "serverInfoNotReady and serverAddress is " + ServerAddress);
        // Both null and empty addresses count as not ready. Each check also logs the address,
        // including on every deferred retry.
        return TextUtils.isEmpty(ServerAddress);
    }

    private void applyVideoConfig() {
        // Every value comes from binder properties stored under the live session's binder id.
        videoConfig.tpConfig.meetId = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_id");
        videoConfig.tpConfig.serverAddr = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_server_name");
        videoConfig.tpConfig.token = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_token");

        String url = binderSdk.getPropertyStringValue(liveSession.getBinderId(), "", "video_conf_server_url");
        postLogToServer("Video server url: " + url);
        videoConfig.tpConfig.serverUrl = url;

        videoConfig.tpConfig.rosterId = liveSession.getMyRoster().getParticipantId();
        // Port properties are read as long and narrowed to int.
        videoConfig.tpConfig.udpPort = (int) binderSdk.getPropertyLongValue(liveSession.getBinderId(), "", "video_udp_port");
        videoConfig.tpConfig.tcpPort = (int) binderSdk.getPropertyLongValue(liveSession.getBinderId(), "", "video_tcp_port");
        // Each join starts as not broadcasting. Quality is not set here, so it keeps the config's
        // existing value.
        videoConfig.isBroadcast = false;
        videoConfig.isPresenter = binderSdk.getPropertyBoolValue(liveSession.getBinderId(), "", "is_presenter");

        postLogToServer("queryVideoConfConfig "
                + "meetID=" + videoConfig.tpConfig.meetId
                + " serverAddr=" + videoConfig.tpConfig.serverAddr
                + " quality=" + videoConfig.quality
                + " isBroadCast=" + videoConfig.isBroadcast
                + " isPresenter=" + videoConfig.isPresenter
                + " rosterId=" + videoConfig.tpConfig.rosterId);
    }

    private void onSelfVideoBroadcasted(boolean broadcasted, String rosterID) {
        postLogToServer("onAVSelfVideoBroadcasted broadcasted=" + broadcasted);

        // Only a true broadcast unblocks the local track. False leaves its blocked state
        // unchanged, but the server is still told.
        if (null != cameraCapture.getLocalVideoTrack() && broadcasted) {
            VideoTrackImp videotrack = (VideoTrackImp) cameraCapture.getLocalVideoTrack();
            videotrack.setVideoBlocked(false);
            if (null != videoListener) {
                com.belrazo.util.Log.i(logTag, "onAVSelfVideoBroadcasted, onVideoBlockStatusChanged isBlocked=false");
                videoListener.onVideoTrackStuckStatusChanged(MxVideoProviderImp.this, videotrack, false);
            }
        }

        notifyVideoJoined(broadcasted);
    }

    // broadcasted: 1 adds the peer's track, 0 removes it, 2 reattaches it.
    private void onPeerVideoBroadcasted(int broadcasted, String rosterID) {

        // Codes other than 0, 1 or 2 do nothing. A 1 for a roster that already has a track, or a 0
        // for one without a track, is ignored. For example, two 1 events for the same roster
        // produce one track and one `onVideoTrackAdded`.
        postLogToServer("onAVPeerVideoBroadcasted broadcasted=" + broadcasted + " rosterId=" + rosterID);

        if (liveSession == null) {
            com.belrazo.util.Log.w(logTag, "onAVPeerVideoBroadcasted, mLiveSessionModel == null!");
            return;
        }

        if (1 == broadcasted) {
            if (!videoTracks.containsKey(rosterID)) {
                VideoTrackImp videoTrack = new VideoTrackImp(this);
                videoTrack.setVideoTrackType(VideoTrack.VideoTrackType.Remote);
                videoTrack.setParticipant(liveSession.getParticipantByRosterId(rosterID));

                videoTracks.put(rosterID, videoTrack);

                if (null != videoListener) {
                    com.belrazo.util.Log.i(logTag, "onAVPeerVideoBroadcasted, onVideoTrackAdded rosterID=" + rosterID);
                    videoListener.onVideoTrackAdded(MxVideoProviderImp.this, videoTrack);
                }
            }
        } else if (0 == broadcasted) {
            if (videoTracks.containsKey(rosterID)) {
                VideoTrackImp videoTrack = (VideoTrackImp) videoTracks.get(rosterID);

                // The track is removed before `onVideoTrackRemoved` fires, so `getVideoTracks`
                // called inside the listener no longer lists it. Cleanup comes after the listener.
                videoTracks.remove(rosterID);

                if (null != videoListener) {
                    com.belrazo.util.Log.i(logTag, "onAVPeerVideoBroadcasted, onVideoTrackRemoved rosterID=" + rosterID);
                    videoListener.onVideoTrackRemoved(MxVideoProviderImp.this, videoTrack);
                }

                videoTrack.cleanup();
            }
        } else if (2 == broadcasted) {
            if (videoTracks.containsKey(rosterID)) {
                VideoTrackImp videoTrack = (VideoTrackImp) videoTracks.get(rosterID);

                // Reattaching keeps the same track object and fires no listener event.
                videoTrack.reattach();
            }
        }
    }
}
