/*
 * Bridges a live session to the native audio/video provider. joinVideo creates the MXAVProvider
 * instance, fills the conference config from binder properties and joins; the provider then calls
 * back into the IAVProviderSink methods here. Those callbacks keep mVideoTracks, one VideoTrackImp
 * per roster id, in step with who is broadcasting, and pass added, removed, stuck, size, speaker
 * and spotlight changes to the registered OnVideoEventListener. Join and leave are also reported
 * to the server as JOIN_VIDEO and LEAVE_VIDEO requests. The public getters answer only while
 * mComponentValid is true; it is set from outside and cleared on leave.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponentValid;
import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.IAVProviderSink;
import com.belrazo.mxvideo.IMXAVConfig;
import com.belrazo.mxvideo.MXAVProvider;
import com.belrazo.util.OnServerLogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MxVideoProviderImp implements MxVideoProvider, MxComponentValid, IAVProviderSink, OnServerLogListener {
    private static final String TAG = MxVideoProviderImp.class.getSimpleName();
    private MxBinderSdk mSdk;
    private LiveSessionInteractor mLiveSessionModel;
    private Context mAppContext;
    private VideoProvider.OnVideoEventListener mVideoEventListener;
    /**
     * Tracks keyed by roster (participant) id. It is a concurrent map, so cleanupTracks can remove
     * entries while iterating without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, VideoTrack> mVideoTracks;
    /**
     * Held from joinVideo until the provider reports the joined status. It is nulled after
     * success, so a later joined status does not complete it again.
     */
    private ApiCallback<Void> mJoinVideoCallback;
    /**
     * Last known spotlight track, set both by setSpotlightVideoTrack and by the provider's
     * spotlight callback; null means no spotlight.
     */
    private VideoTrackImp mSpotlightTrack;
    private IAVProvider mAVProvider;
    /**
     * Reused across joins; queryVideoConfConfig overwrites its fields right before each joinVideo
     * call to the provider.
     */
    private IMXAVConfig.MXAVVideoConfConfig mVideoConfConfig = new IMXAVConfig.MXAVVideoConfConfig();
    private IMXAVConfig.MXNetworkProxy mNetworkProxy = new IMXAVConfig.MXNetworkProxy();
    private MxVideoProvider.OnVideoLeftListener mVideoLeftListener;
    private CameraCaptureImp mCameraCapture;
    /**
     * Gates the getters, quitVideo and setSpotlightVideoTrack. Only setComponentValid turns it on,
     * and leaveVideoImp turns it off.
     */
    private boolean mComponentValid = false;

    public MxVideoProviderImp(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Must run before any join, because it creates the camera capture and the track map that the
     * callbacks and getters dereference. Calling it again after a leave restores mCameraCapture,
     * which leaveVideoImp nulls.
     */
    public void initWith(MxBinderSdk meetClient, LiveSessionInteractor session) {
        mSdk = meetClient;
        mLiveSessionModel = session;
        mCameraCapture = new CameraCaptureImp(this);
        mVideoTracks = new ConcurrentHashMap<String, VideoTrack>();
    }

    @Override
    public CameraCapture getCameraCapture() {
        if (!mComponentValid) {
            return null;
        }
        return mCameraCapture;
    }

    @Override
    public VideoTrack getSpotlightVideoTrack() {
        if (!mComponentValid) {
            return null;
        }
        return mSpotlightTrack;
    }

    @Override
    public List<VideoTrack> getVideoTracks() {
        if (!mComponentValid) {
            return new ArrayList<VideoTrack>();
        }
        return new ArrayList<VideoTrack>(mVideoTracks.values());
    }

    public void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<Void> callback) {
        Log.w(TAG, "joinVdieo");
        // A second join is rejected with error 1027 only when a callback is given. With a null
        // callback the call goes on to joinVideoImp, which reuses the existing provider.
        if (null != mAVProvider && null != callback) {
            callback.onFailed(SessionErrorImp.getError(1027));
            Log.e(TAG, "Already joined video");
            return;
        }
        mJoinVideoCallback = callback;
        mVideoEventListener = listener;
        joinVideoImp();
    }

    @Override
    public void quitVideo(ApiCallback<Void> callback) {
        Log.w(TAG, "leaveVideo");
        // Unlike joinVideo, leaving requires a valid component; otherwise it fails with error 6
        // and nothing is torn down.
        if (!mComponentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            return;
        }
        // Tracks are removed and the provider released before the left listener and the callback
        // run, so both see a fully left state.
        leaveVideoImp();
        if (null != mVideoLeftListener) {
            mVideoLeftListener.onVideoLeft(this);
        }
        if (null != callback) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void setSpotlightVideoTrack(VideoTrack videoTrack, ApiCallback<Void> callback) {
        if (false == mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            Log.e(TAG, "Set spotlight track failed because of invalid component");
            return;
        }

        if (null != videoTrack) {
            // The cast assumes the track came from this provider. Membership is checked by the
            // sender's participant id, and an unknown track is reported as completed without
            // changing the spotlight.
            VideoTrackImp videoTrackImp = (VideoTrackImp) videoTrack;
            if (!mVideoTracks.containsKey(videoTrackImp.getSender().getParticipantId())) {
                Log.e(TAG, "setSpotlight, Can not find such track");
                if (null != callback) {
                    callback.onCompleted(null);
                }
                return;
            }
            mAVProvider.setSpotlight(videoTrackImp.getSender().getParticipantId());
            Log.d(TAG, "setSpotlight, Set spotlight to rosterID " + videoTrackImp.getSender().getParticipantId());

            mSpotlightTrack = videoTrackImp;
        } else {
            // A null track clears the spotlight on the native provider as well as locally.
            mAVProvider.setSpotlight(null);
            Log.d(TAG, "setSpotlight, Cancle the spotlight");
            mSpotlightTrack = null;
        }

        if (null != callback) {
            callback.onCompleted(null);
        }
    }

    public void onAVStatusNotification(IMXAVConfig.MXAVVideoStatus status, boolean broadcastFlag) {
        Log.d(TAG, "onAVStatusNotification, status=" + status);
        // Only the joined status is handled; every other status is just logged.
        if (IMXAVConfig.MXAVVideoStatus.kAVVideoStatusJoined == status) {
            if (null != mJoinVideoCallback) {
                mJoinVideoCallback.onCompleted(null);
                // Nulling the callback means a repeated joined status completes nothing further,
                // though it still sends another JOIN_VIDEO notification below.
                mJoinVideoCallback = null;
            }

            notifyVideoJoinedStatus(broadcastFlag);
        }

    }

    public void onAVStatusErrorNotification(int code, int codeType) {
        Log.d(TAG, "onAVStatusErrorNotification, code=" + code + " codeType=" + codeType);
        // Only the pair code 31 with codeType 10 reaches the camera capture; every other error is
        // logged and dropped.
        if (codeType == 10 && code == 31) {
            if (null != mCameraCapture) {
                mCameraCapture.onCameraError(code, codeType);
            }
        }
    }

    public void onAVVideoBroadcasted(boolean broadcasted, String rosterId) {
        Log.d(TAG, "onAVVideoBroadcasted, rosterID=" + rosterId + " broadcasted=" + broadcasted);
        // A roster id with no participant is still handled if a track exists for it, and it then
        // takes the peer branch, so that track can be removed. With neither a participant nor a
        // track, the event is ignored.
        Participant participant = mLiveSessionModel.getParticipantByRosterId(rosterId);
        if (participant == null) {
            Log.w(TAG, "onAVVideoBroadcasted and participant = null");
            if (!mVideoTracks.containsKey(rosterId)) {
                return;
            }
        }
        if (participant != null && participant.isMyself()) {
            onAVSelfVideoBroadcasted(broadcasted, rosterId);
        } else {
            onAVPeerVideoBroadcasted(broadcasted, rosterId);
        }
    }

    public void onAVVideoBlockedStatus(boolean isBlocked, String rosterId) {
        Log.d(TAG, "onAVVideoBlockedStatus, rosterID=" + rosterId + " isBlocked=" + isBlocked);
        if (!mVideoTracks.containsKey(rosterId)) {
            Log.w(TAG, "onAVVideoBlockedStatus, Can not find the track");
            return;
        }
        VideoTrackImp videoTrack = (VideoTrackImp) mVideoTracks.get(rosterId);
        // The stuck flag is stored on the track before notifying, so isVideoStuck already reflects
        // it inside the listener.
        videoTrack.setVideoBlocked(isBlocked);

        if (null != mVideoEventListener) {
            mVideoEventListener.onVideoTrackStuckStatusChanged(this, videoTrack, isBlocked);
        }

    }

    public void onAVVideoSizeChanged(int width, int height, String rosterId) {
        Log.d(TAG, "onAVVideoSizeChanged, rosterID=" + rosterId + " width=" + width + " height=" + height);
        if (!mVideoTracks.containsKey(rosterId)) {
            Log.w(TAG, "onAVVideoSizeChanged, Can not find the track");

            return;
        }
        VideoTrackImp videoTrack = (VideoTrackImp) mVideoTracks.get(rosterId);
        // A fresh dimension object replaces the track's own, so a VideoDimension fetched earlier
        // through getVideoDimension keeps the old size.
        VideoTrack.VideoDimension dimension = new VideoTrack.VideoDimension();
        dimension.width = width;
        dimension.height = height;
        videoTrack.setVideoDimension(dimension);

        if (null != mVideoEventListener) {
            mVideoEventListener.onVideoTrackDimensionChanged(this, videoTrack, dimension);
        }

    }

    public void onAVVideoActiveSpeakerChanged(String rosterId) {
        Log.d(TAG, "onAVVideoActiveSpeakerChanged, rosterID=" + rosterId);
        if (!mVideoTracks.containsKey(rosterId)) {
            Log.w(TAG, "onAVVideoActiveSpeakerChanged, Can not find the track");

            return;
        }
        VideoTrackImp videoTrack = (VideoTrackImp) mVideoTracks.get(rosterId);
        if (null != mVideoEventListener) {
            mVideoEventListener.onActiveSpeakerVideoTrackChanged(this, videoTrack);
        }
    }

    public void onAVVideoSpotlightChanged(String rosterId) {
        Log.d(TAG, "onAVVideoSpotlightChanged, rosterID=" + rosterId);
        VideoTrackImp videoTrack = null;
        // A null roster id clears the spotlight. An unknown non-null id is ignored and leaves
        // mSpotlightTrack unchanged.
        if (null != rosterId) {
            if (!mVideoTracks.containsKey(rosterId)) {
                Log.w(TAG, "onAVVideoSpotlightChanged, Can not find the track");
                return;
            }
            videoTrack = (VideoTrackImp) mVideoTracks.get(rosterId);
        }
        mSpotlightTrack = videoTrack;
        if (null != mVideoEventListener) {
            mVideoEventListener.onSpotlightVideoTrackChanged(this, videoTrack);
        }
    }

    public void onAVVideoSelfVideoEnabled(boolean enabled) {
        Log.d(TAG, "onAVVideoSelfVideoEnabled, isEnabled=" + enabled);
        VideoTrackImp videoTrack;
        Participant participant = mLiveSessionModel.getMyRoster();
        if (enabled) {
            // Enabling reuses the camera's existing local track if there is one. Otherwise a new
            // local track replaces whatever the map held under my roster id.
            videoTrack = (VideoTrackImp) mCameraCapture.getLocalVideoTrack();
            if (null == videoTrack) {
                videoTrack = new VideoTrackImp(this);
                videoTrack.setVideoTrackType(VideoTrack.E_AVVideoTrackType.kAVLocalVideoTrack);
                videoTrack.setParticipant(participant);

                // Any previous entry under my id is dropped here without a removal event or a
                // cleanup call.
                if (mVideoTracks.containsKey(participant.getParticipantId())) {
                    mVideoTracks.remove(participant.getParticipantId());
                }
                mVideoTracks.put(participant.getParticipantId(), videoTrack);
            }

            // A reused track is not put into the map again, yet onVideoTrackAdded is still fired
            // for it.
            mCameraCapture.setLocalVideoTrack(videoTrack);
            if (null != mVideoEventListener) {
                Log.d(TAG, "onAVVideoSelfVideoEnabled, onVideoTrackAdded rosterID=" + participant.getParticipantId());
                mVideoEventListener.onVideoTrackAdded(this, videoTrack);
            }

            // Self video starts stuck; onAVSelfVideoBroadcasted clears the flag once the provider
            // reports my video as broadcast.
            videoTrack.setVideoBlocked(true);
            if (null != mVideoEventListener) {
                Log.d(TAG, "onAVVideoSelfVideoEnabled, onVideoBlockStatusChanged - isBlocked=true rosterID=" + participant.getParticipantId());
                mVideoEventListener.onVideoTrackStuckStatusChanged(this, videoTrack, true);
            }

        } else {
            // Disabling when there is no local track does nothing beyond the error log.
            if (null == mCameraCapture.getLocalVideoTrack()) {
                Log.e(TAG, "onAVVideoSelfVideoEnabled, local track is null");
                return;
            }
            videoTrack = (VideoTrackImp) mCameraCapture.getLocalVideoTrack();
            mCameraCapture.setLocalVideoTrack(null);
            // The removal event and the cleanup happen only if the map still holds my entry; the
            // camera's reference is dropped either way.
            if (mVideoTracks.containsKey(participant.getParticipantId())) {
                mVideoTracks.remove(participant.getParticipantId());
                if (null != mVideoEventListener) {
                    Log.d(TAG, "onAVVideoSelfVideoEnabled, onVideoTrackRemoved rosterID=" + participant.getParticipantId());
                    mVideoEventListener.onVideoTrackRemoved(this, videoTrack);
                }

                videoTrack.cleanup();
            }
        }
    }




    /**
     * Registered in joinVideoImp as the provider's server log listener; the body is empty, so
     * those logs are discarded.
     */
    public void onOutputServerLog(int level, String log) {
    }


    @Override
    public IAVProvider getAvProvider() {
        return mAVProvider;
    }

    @Override
    public void setOnLeftListener(MxVideoProvider.OnVideoLeftListener listener) {
        mVideoLeftListener = listener;
    }

    /**
     * Same teardown as quitVideo, but with no validity check, no left listener call and no
     * callback.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup");
        leaveVideoImp();
    }

    private void joinVideoImp() {
        // The provider is created only when none exists. If createInst returns false or throws,
        // the pending callback fails with 1026 and mAVProvider stays null, so a later join tries
        // again.
        if (mAVProvider == null) {
            try {
                if (!MXAVProvider.createInst(mAppContext, this)) {
                    if (null != mJoinVideoCallback) {
                        mJoinVideoCallback.onFailed(SessionErrorImp.getError(1026));
                    }
                    return;
                }
                mAVProvider = MXAVProvider.getInst();
                mAVProvider.setOnServerLogListener(this);
            } catch (Exception e) {
                e.printStackTrace();
                if (null != mJoinVideoCallback) {
                    mJoinVideoCallback.onFailed(SessionErrorImp.getError(1026));
                }
                return;
            }
        }
        // The config is refreshed from the binder's current properties before joining. The outcome
        // arrives later through onAVStatusNotification, not from this call.
        queryVideoConfConfig();
        mAVProvider.joinVideo(mVideoConfConfig, null);
    }

    private void cleanupTracks() {
        Set<String> rosterIds = mVideoTracks.keySet();
        // Removing while iterating the key set is allowed because ConcurrentHashMap iterators are
        // weakly consistent. The final clear drops anything added during the loop.
        for (String rosterId : rosterIds) {

            final VideoTrackImp videoTrack = (VideoTrackImp) mVideoTracks.get(rosterId);
            mVideoTracks.remove(rosterId);
            if (videoTrack != null) {
                // For my own track, the camera's reference is dropped and video turned off before
                // the track is announced as removed.
                if (videoTrack.getSender().isMyself() && mCameraCapture.getLocalVideoTrack() != null) {
                    mCameraCapture.setLocalVideoTrack(null);
                    mCameraCapture.turnOffVideo(null);
                }
                if (mVideoEventListener != null)
                    mVideoEventListener.onVideoTrackRemoved(this, videoTrack);
                // Track cleanup unrequests its views through getAvProvider, so this must run while
                // mAVProvider is still set.
                videoTrack.cleanup();
            }
        }
        mVideoTracks.clear();
    }

    private void leaveVideoImp() {
        // Invalidating first makes the getters return empty results during teardown.
        mComponentValid = false;
        cleanupTracks();
        // mCameraCapture is nulled only after cleanupTracks, which still uses it.
        if (mCameraCapture != null) {
            mCameraCapture = null;
        }
        if (mSpotlightTrack != null) {
            mSpotlightTrack = null;
        }
        if (null != mAVProvider) {
            // The server is told about the leave before the native session is left and the
            // instance released. Nulling mAVProvider afterwards lets the next join create a new
            // one.
            notifyVideoLeftStatus();
            mAVProvider.leaveVideo();
            MXAVProvider.releaseInst();
            mAVProvider = null;
        }
    }

    private void notifyVideoLeftStatus() {
        // The response is only logged, telling success apart from a request that finished without
        // success; nothing waits on it.
        JsonRequest jsonReq = new JsonRequest("LEAVE_VIDEO");
        jsonReq.setObjectId(mLiveSessionModel.getBinderId());
        jsonReq.setRequestId(UUID.randomUUID().toString());

        if (null != mSdk) {
            mSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.isRequestSuccess()) {
                        Log.d(TAG, "notifyVideoLeftStatus, notifyVideoLeftStatus successfully!");
                    } else if (response.isRequestDone()) {
                        Log.e(TAG, "notifyVideoLeftStatus, fail to notifyVideoLeftStatus...");
                    }
                }
            });
        }
    }

    private void notifyVideoJoinedStatus(boolean broadcastFlag) {
        JsonRequest jsonReq = new JsonRequest("JOIN_VIDEO");
        jsonReq.setObjectId(mLiveSessionModel.getBinderId());
        jsonReq.setRequestId(UUID.randomUUID().toString());
        // Sent on the joined status and again on each self broadcast change, each time carrying
        // the current broadcast flag.
        jsonReq.addDataItem("broadcast", broadcastFlag);

        if (null != mSdk) {
            mSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.isRequestSuccess()) {
                        Log.d(TAG, "notifyVideoJoinedStatus, notifyVideoJoinedStatus successfully!");
                    } else if (response.isRequestDone()) {
                        Log.e(TAG, "notifyVideoJoinedStatus, fail to notifyVideoJoinedStatus...");
                    }
                }
            });
        }
    }

    private void queryVideoConfConfig() {
        // Every value comes from properties of the session's binder. The long ports are narrowed
        // with an int cast, and quality is fixed at High.
        mVideoConfConfig.meetId = mSdk.getPropertyStringValue(mLiveSessionModel.getBinderId(), "", "video_conf_id");
        mVideoConfConfig.serverAddr = mSdk.getPropertyStringValue(mLiveSessionModel.getBinderId(), "", "video_conf_address");
        mVideoConfConfig.token = mSdk.getPropertyStringValue(mLiveSessionModel.getBinderId(), "", "video_conf_token");
        mVideoConfConfig.rosterId = mLiveSessionModel.getMyRoster().getParticipantId();
        mVideoConfConfig.udpPort = (int) mSdk.getPropertyLongValue(mLiveSessionModel.getBinderId(), "", "video_udp_port");
        mVideoConfConfig.tcpPort = (int) mSdk.getPropertyLongValue(mLiveSessionModel.getBinderId(), "", "video_tcp_port");
        // Each join starts as non-broadcasting; broadcast changes are reported later through
        // onAVVideoBroadcasted.
        mVideoConfConfig.isBroadcast = false;
        mVideoConfConfig.isPresenter = mSdk.getPropertyBoolValue(mLiveSessionModel.getBinderId(), "", "is_presenter");

        mVideoConfConfig.quality = IMXAVConfig.MXAVMeetVideoQuality.High;
    }

    private void onAVSelfVideoBroadcasted(boolean broadcasted, String rosterId) {
        // Only a true broadcast unblocks the local track; a false one leaves the stuck flag as it
        // is. Both are reported to the server.
        if (null != mCameraCapture.getLocalVideoTrack()) {
            if (broadcasted) {
                VideoTrackImp videotrack = (VideoTrackImp) mCameraCapture.getLocalVideoTrack();
                videotrack.setVideoBlocked(false);
                if (null != mVideoEventListener) {
                    Log.d(TAG, "onAVSelfVideoBroadcasted, onVideoBlockStatusChanged isBlocked=false");
                    mVideoEventListener.onVideoTrackStuckStatusChanged(this, videotrack, false);
                }
            }
        }
        notifyVideoJoinedStatus(broadcasted);
    }

    private void onAVPeerVideoBroadcasted(boolean broadcasted, String rosterId) {
        // A peer track is added at most once per roster id; a repeated broadcast event for a known
        // id is ignored.
        if (broadcasted) {
            // add model
            if (!mVideoTracks.containsKey(rosterId)) {
                VideoTrackImp videoTrack = new VideoTrackImp(this);
                videoTrack.setVideoTrackType(VideoTrack.E_AVVideoTrackType.kAVRemoveVideoTrack);
                videoTrack.setParticipant(mLiveSessionModel.getParticipantByRosterId(rosterId));
                mVideoTracks.put(rosterId, videoTrack);

                if (null != mVideoEventListener) {
                    Log.d(TAG, "onAVPeerVideoBroadcasted, onVideoTrackAdded rosterID=" + rosterId);
                    mVideoEventListener.onVideoTrackAdded(this, videoTrack);
                }
            }
        } else {
            //remove model
            if (mVideoTracks.containsKey(rosterId)) {
                // The track is announced as removed before cleanup unrequests any views still
                // attached to it.
                VideoTrackImp videoTrack = (VideoTrackImp) mVideoTracks.get(rosterId);
                mVideoTracks.remove(rosterId);
                if (null != mVideoEventListener) {
                    Log.d(TAG, "onAVPeerVideoBroadcasted, onVideoTrackRemoved rosterID=" + rosterId);
                    mVideoEventListener.onVideoTrackRemoved(this, videoTrack);
                }

                videoTrack.cleanup();
            }
        }
    }

    @Override
    public void setComponentValid(boolean isValid) {
        this.mComponentValid = isValid;
    }

    @Override
    public boolean isComponentValid() {
        return this.mComponentValid;
    }
}
