/*
 * Joins and leaves this device's audio conference for a live session. initWith binds the SDK and
 * session interactor and subscribes to host voice events. joinVoip then reads the conference
 * settings from binder properties and joins through one shared media-model instance, whose
 * callback reports join, leave, error, active-speaker and quality events. Mute, unmute and quit
 * change the local media model and the user's roster audio status, and send MUTE, UNMUTE,
 * JOIN_AUDIO or LEAVE_AUDIO requests to the server. quitVoip, muteSelf and unmuteSelf work only
 * while mComponentValid is true; it is set from outside and cleared whenever a leave is reported
 * or cleanup runs.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.belrazo.MXAudioConfConfig;
import org.webrtc.belrazo.MXEdgeServerInfo;
import org.webrtc.belrazo.MXNetworkProxyInfo;
import org.webrtc.belrazo.MXRTCMediaModel;
import org.webrtc.belrazo.MXRTCMediaModelCallback;
import org.webrtc.belrazo.MXRosterNetwork;

public class AudioProviderImpl implements MxVoipProvider {
    private static final String TAG = AudioProviderImpl.class.getSimpleName();

    private Context mAppContext;
    private MxBinderSdk mSdk;
    private LiveSessionEvents mSessionEvents;
    private LiveSessionInteractor mLiveSessionInteractor;
    private OnVoipLeftListener mOnLeftListener;
    private OnVoipEventListener mAudioEventsListener;
    /**
     * It is null before the first successful join and after quitVoip or cleanup, and every use
     * checks for null first; a later join creates a fresh instance.
     */
    private MXRTCMediaModel mRtcMode;
    /**
     * The same config object is filled in again by queryAudioConfInfo on each joinVoip call and
     * then handed to joinAudioConference.
     */
    private MXAudioConfConfig mAudioConfCfg = new MXAudioConfConfig();
    /**
     * Nothing in this class sets fields on this object; it is passed as created to
     * joinAudioConference.
     */
    private MXNetworkProxyInfo mProxyInfo = new MXNetworkProxyInfo();
    /**
     * It gates quitVoip, muteSelf and unmuteSelf. notifyVoipLeft and cleanup set it to false, and
     * only setComponentValid sets it to true.
     */
    private boolean mComponentValid = false;

    /**
     * It is kept until the media model reports that it has joined, so that onACStreamStatusJoined
     * can apply the requested initial mute.
     */
    private VoipConfig mJoinCfg;

    @Override
    public void setComponentValid(boolean isValid) {
        mComponentValid = isValid;
    }

    @Override
    public boolean isComponentValid() {
        return mComponentValid;
    }

    /**
     * Settings for one join. isMuted=true makes the user join muted once the conference reports
     * the joined state.
     */
    public static class VoipConfig {
        public boolean isMuted;

        @Override
        public String toString() {
            return "isMute=" + isMuted;
        }
    }

    public AudioProviderImpl(Context context) {
        mAppContext = context;
    }

    @Override
    public void initWith(@NonNull MxBinderSdk sdk, @NonNull LiveSessionInteractor sessionInteractor) {
        Log.d(TAG, "initWith sessionInteractor=" + sessionInteractor);

        this.mSdk = sdk;
        this.mLiveSessionInteractor = sessionInteractor;

        // The event source is bound to the current binder id. The voice callbacks below react only
        // to the conference ending and to a host mute.
        mSessionEvents = new LiveSessionEvents(mSdk, mLiveSessionInteractor.getBinderId());
        mSessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
            @Override
            public void onAudioConfStarted() {
            }

            @Override
            public void onAudioConfEnded() {
                Log.w(TAG, "onAudioConfEnded");
                // With a null callback, a quit on an invalid component only logs, so a conference
                // end after the user has already left does nothing.
                quitVoip(null);
            }

            @Override
            public void onAudioConfUpdated() {
            }

            @Override
            public void onAudioMutedByHost() {
                Log.d(TAG, "onAudioMutedByHost audio muted by host!");
                // This goes through muteSelf, so the host mute is applied only while the component
                // is valid.
                muteSelf(null);
            }
        });
        mSessionEvents.subscribeEvents();
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        // The listeners are cleared so nothing is notified. Validity is cleared after quitVoip runs.
        mAudioEventsListener = null;
        mOnLeftListener = null;

        if (mSessionEvents != null) {
            mSessionEvents.cleanup();
            mSessionEvents = null;
        }

        // quitVoip runs while mComponentValid still holds its value, so a valid component still
        // sends LEAVE_AUDIO. Its left notification reaches no one because the listeners are
        // already null.
        quitVoip(null);
        mComponentValid = false;
        // This handles the case where quitVoip returned early because the component was invalid,
        // which leaves the media model joined.
        if (mRtcMode != null) {
            mRtcMode.leaveAudioConference();
            mRtcMode.setCallback(null);
            mRtcMode = null;
        }
        // Once this is null, joinVoip fails with error 4 until initWith runs again.
        mLiveSessionInteractor = null;
    }

    @Override
    public void setOnLeftListener(@NonNull OnVoipLeftListener listener) {
        mOnLeftListener = listener;
    }

    public void joinVoip(@NonNull VoipConfig cfg, OnVoipEventListener listener, ApiCallback<Void> callback) {
        Log.d(TAG, "joinVoip cfg=" + cfg + " callback=" + callback);

        // initWith must have run first; the property queries below need the interactor and the
        // SDK.
        if (mLiveSessionInteractor == null) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(4, "Internal sdk is not ready"));
            }
            Log.e(TAG, "joinVoip mLiveSessionInteractor");
            return;
        }

        // The listener is stored before joining because the media-model callback reads this field
        // when speaker and quality events arrive.
        mAudioEventsListener = listener;

        // Get the audio conference info from properties
        queryAudioConfInfo();
        // The config is kept only for the joined callback. It is stored after the query, so a
        // failure below still leaves it set for the next join.
        mJoinCfg = cfg;

        // The instance is created once. If createInst returns false or throws, mRtcMode stays null
        // and the check that follows reports error 4.
        if (mRtcMode == null) {
            try {
                boolean ok = MXRTCMediaModel.createInst(mAppContext);
                if (ok) {
                    mRtcMode = MXRTCMediaModel.getInst();
                    setMRTCMediaModelCallback(callback);
                }
            } catch (MXRTCMediaModel.MXRTCExcpetion mxrtcExcpetion) {
                mxrtcExcpetion.printStackTrace();
            }
        }
        if (mRtcMode == null) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(4, "Internal sdk is not ready"));
            }
            Log.e(TAG, "joinVoip media model is not available");
            return;
        }
        // The result arrives through the media-model callback: onACStreamStatusJoined completes
        // the caller's callback, and onACStreamStatusError reports a leave.
        mRtcMode.joinAudioConference(mAudioConfCfg, mProxyInfo, mAppContext.getPackageName());
    }

    @Override
    public void quitVoip(ApiCallback<Void> callback) {
        Log.d(TAG, "leaveVoip mRtcMode=" + mRtcMode);
        // The validity flag is checked first, so a second quit after a leave fails with error 6
        // until setComponentValid(true) is called again.
        if (false == mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            Log.e(TAG, "quitVoip failed because of invalid component");
            return;
        }

        if (mRtcMode != null) {
            // LEAVE_AUDIO is sent while the model still exists so that getSSRC can be read. For a
            // leave, updateVoipConfState adds no ssrc or mute data.
            updateVoipConfState(mRtcMode.getSSRC(), false, false);
            mRtcMode.leaveAudioConference();
            mRtcMode.setCallback(null);
            mRtcMode = null;
        } else {
            Log.w(TAG, "leaveVoip it doesn't joinAudio at all!");
        }

        if (mLiveSessionInteractor != null) {
            ((SessionRoster) mLiveSessionInteractor.getMyRoster()).setSelfAudioStatus(Participant.AudioStatus.None);
        }

        if (null != callback) {
            callback.onCompleted(null);
        }
        // notifyVoipLeft clears mComponentValid even when no media model was joined.
        notifyVoipLeft();
    }

    @Override
    public void muteSelf(ApiCallback<Void> callback) {
        Log.w(TAG, "muteSelf callback=" + callback);
        if (false == mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            Log.e(TAG, "muteSelf failed because of invalid component");
            return;
        }

        // The callback completes even when the interactor is null and nothing was muted.
        if (mLiveSessionInteractor != null) {
            muteSelfImp();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void unmuteSelf(ApiCallback<Void> callback) {
        Log.w(TAG, "unmuteSelf");
        if (false == mComponentValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(6));
            }
            Log.e(TAG, "unmuteSelf failed because of invalid component");
            return;
        }

        if (mLiveSessionInteractor != null) {
            unmuteSelfImp();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public boolean isMuted() {
        // Reports not muted when mRtcMode is null, before the first join and after quitVoip.
        if (mRtcMode != null && mRtcMode.isMuted()) {
            return true;
        }
        return false;
    }

    /**
     * This bypasses the validity check. The local mute and the roster status change happen only
     * when a media model exists, but the MUTE request is sent to the server in every case. It is
     * sent without a roster_id item because rosterId is null.
     */
    public void muteSelfImp() {
        if (mRtcMode != null) {
            mRtcMode.muteAudio();
            if (null != mLiveSessionInteractor) {
                ((SessionRoster) mLiveSessionInteractor.getMyRoster()).setSelfAudioStatus(Participant.AudioStatus.Mute);
            }
        }
        // The server result is only logged; callers of muteSelf have already been completed.
        updateVoipMuteState(true, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "Self mute status notify biz error and error message is " + error.getErrorMessage());
            }
        });
    }

    /**
     * This mirrors muteSelfImp: the local unmute and the roster status change need a media model,
     * while the UNMUTE request is always sent.
     */
    private void unmuteSelfImp() {
        if (mRtcMode != null) {
            mRtcMode.unmuteAudio();
            if (null != mLiveSessionInteractor) {
                ((SessionRoster) mLiveSessionInteractor.getMyRoster()).setSelfAudioStatus(Participant.AudioStatus.Unmute);
            }
        }
        updateVoipMuteState(false, null, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                //to do nothing
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "Notify self unmute to biz server error and error is " + error.getErrorMessage());

            }
        });
    }

    /**
     * Every value is read from the binder's properties by key. The port values are longs cast to
     * int, which keeps only the low 32 bits.
     */
    private void queryAudioConfInfo() {
        mAudioConfCfg.meetId = mSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "audio_conf_id");
        mAudioConfCfg.token = mSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "audio_conf_token");
        mAudioConfCfg.serverAddr = mSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "audio_conf_address");
        mAudioConfCfg.rosterId = mLiveSessionInteractor.getMyRoster().getParticipantId();
        mAudioConfCfg.udpPort = (int) mSdk.getPropertyLongValue(mLiveSessionInteractor.getBinderId(), "", "audio_udp_port");
        mAudioConfCfg.tcpPort = (int) mSdk.getPropertyLongValue(mLiveSessionInteractor.getBinderId(), "", "audio_tcp_port");
        String edgeServersInfo = mSdk.getPropertyStringValue(mLiveSessionInteractor.getBinderId(), "", "audio_edge_servers");

        // Each array element gets a new object, so the edge entries do not share one instance.
        MXEdgeServerInfo edgeServerInfo = new MXEdgeServerInfo();
        try {
            // A missing key or text that is not a JSON array throws JSONException, which ends the
            // loop. For example, with three entries where the second has no "tcp_port", only the
            // first edge is added, and the join still proceeds.
            JSONArray jsonEdges = new JSONArray(edgeServersInfo);
            for (int i = 0; i < jsonEdges.length(); ++i) {
                JSONObject jsonEdge = jsonEdges.getJSONObject(i);
                edgeServerInfo = new MXEdgeServerInfo();
                edgeServerInfo.avaiabilityZone = jsonEdge.getString("availability_Zone");
                edgeServerInfo.serverAddr = jsonEdge.getString("server_addr");
                edgeServerInfo.udpPort = jsonEdge.getInt("port");
                edgeServerInfo.tcpPort = jsonEdge.getInt("tcp_port");

                mAudioConfCfg.addEdgeServer(edgeServerInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "queryAudioConfInfo edgeServersInfo=" + edgeServersInfo + " meetId=" + mAudioConfCfg.meetId);
    }

    /**
     * The given join callback is captured here. It is attached only when a new media model is
     * created, and it completes on every joined event of that model.
     */
    private void setMRTCMediaModelCallback(final ApiCallback<Void> callback) {
        if (mRtcMode == null) {
            Log.w(TAG, "<mRtcMode> cannot be null!");
            return;
        }

        mRtcMode.setCallback(new MXRTCMediaModelCallback() {

            @Override
            public void onACStreamActivedSpeakers(long[] speakers) {
                Log.d(TAG, "");
                // An empty or null speaker list produces no listener event.
                if (speakers == null || speakers.length == 0) {
                    return;
                }
                if (mAudioEventsListener != null) {
                    ArrayList<Participant> activeSpeakers = new ArrayList<Participant>();
                    for (int i = 0; i < speakers.length; ++i) {
                        // The participants are looked up by SSRC and kept in the same order as the
                        // speakers array.
                        activeSpeakers.add(mLiveSessionInteractor.getParticipantBySSRC(speakers[i]));
                    }
                    mAudioEventsListener.onActiveSpeakers(AudioProviderImpl.this, activeSpeakers);
                }
            }

            // The caller is completed before the mute is applied. Example: isMuted=true mutes the
            // audio and sends JOIN_AUDIO with mute=true and the ssrc. mJoinCfg is cleared only in
            // that branch.
            @Override
            public void onACStreamStatusJoined() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                if (mJoinCfg != null && mJoinCfg.isMuted) {
                    mRtcMode.muteAudio();
                    mJoinCfg = null;
                    updateVoipConfState(mRtcMode.getSSRC(), true, true);
                } else {
                    updateVoipConfState(mRtcMode.getSSRC(), true, false);
                }
                Log.d(TAG, "onACStreamStatusJoined");
            }

            @Override
            public void onACStreamStatusJoining() {
                Log.d(TAG, "onACStreamStatusJoining");
            }

            // Left and error events both only clear validity and notify the listener; mRtcMode
            // stays set until quitVoip or cleanup releases it.
            @Override
            public void onACStreamStatusLeft() {
                Log.d(TAG, "onACStreamStatusLeft");
                notifyVoipLeft();
            }


            @Override
            public void onACStreamStatusError(int code, int codeType) {
                Log.d(TAG, "onACStreamStatusError code=" + code + " codeType=" + codeType);
                notifyVoipLeft();
            }

            @Override
            public void onACNetworkIndication(int connType, int latency, int lossRate) {
                Log.d(TAG, "onACNetworkIndication connType= " + connType + " latency=" + latency + " lossRate=" + lossRate);
            }

            @Override
            public void onACDeviceVolumeLevel(long speaker, long micphone) {
                Log.d(TAG, "onACDeviceVolumeLevel speaker= " + speaker + " micphone=" + micphone);
            }

            @Override
            public void onACRostersNetwork(MXRosterNetwork[] mxRosterNetworks) {
                Log.d(TAG, "onACNetworkIndication mxRosterNetworks size= " + (mxRosterNetworks == null ? 0 : mxRosterNetworks.length));
                if (mxRosterNetworks == null || mxRosterNetworks.length <= 0) {
                    return;
                }

                // SSRCs that match no participant are logged and skipped, so the listener can
                // receive an empty list.
                ArrayList<VoipQoSData> lstParticipantsAudioQoS = new ArrayList<>();
                for (int i = 0; i < mxRosterNetworks.length; i++) {
                    VoipQoSData qos = new VoipQoSData();
                    Participant participant = mLiveSessionInteractor.getParticipantBySSRC(mxRosterNetworks[i].ssrc);
                    if (participant != null) {
                        qos.participant = participant;
                        qos.quality = VoipQuality.valueOf(mxRosterNetworks[i].quality.getValue());
                        lstParticipantsAudioQoS.add(qos);
                    } else {
                        Log.e(TAG, "onACRostersNetwork can't find the participant! ssrc=" + mxRosterNetworks[i].ssrc);
                    }
                }
                if (mAudioEventsListener != null) {
                    mAudioEventsListener.onVoipQualityUpdated(AudioProviderImpl.this, lstParticipantsAudioQoS);
                }
            }
        });
    }

    /**
     * The request type starts as UNMUTE and switches to MUTE when isMuted is true. A response that
     * is neither successful nor done triggers no callback.
     */
    private void updateVoipMuteState(final boolean isMuted, String rosterId, final ApiCallback<Void> callback) {

        if (mSdk == null) {
            Log.e(TAG, "updateVoipMuteState InternSDK isn't initialized!");
            return;
        }

        JsonRequest request = new JsonRequest("UNMUTE");
        if (isMuted) {
            request.setType("MUTE");
        }

        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        if (rosterId != null) {
            request.addDataItem("roster_id", rosterId);
        }

        Log.d(TAG, "updateVoipMuteState(), request=" + request);

        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    Log.d(TAG, "onResponse updateWithEmail myVoipStatue isMuted=" + isMuted);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (response.isRequestDone()) {
                    Log.e(TAG, "onResponse, fail to updateWithEmail my Voip state");
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                    }
                }
            }
        });
    }

    /**
     * JOIN_AUDIO carries the mute flag and the ssrc; LEAVE_AUDIO carries only the binder id and a
     * request id. The server result is only logged.
     */
    private void updateVoipConfState(long ssrc, boolean isJoin, final boolean isMuted) {
        if (mSdk == null || mLiveSessionInteractor == null) {
            Log.w(TAG, "updateVoipConfState(), <mSdk> or <mLiveSessionInteractor> cannot be null!");
            return;
        }

        JsonRequest request = new JsonRequest("JOIN_AUDIO");
        if (!isJoin) {
            request.setType("LEAVE_AUDIO");
        }

        request.setObjectId(mLiveSessionInteractor.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        if (isJoin) {
            request.addDataItem("mute", isMuted);
            request.addDataItem("ssrc", ssrc);
        }
        mSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    Log.d(TAG, "onResponse updateWithEmail myVoipStatue isMuted=" + isMuted);
                } else if (response.isRequestDone()) {
                    Log.e(TAG, "onResponse, fail to updateWithEmail my Voip state");
                }
            }
        });
    }

    /**
     * Validity is cleared before the listener runs, so the listener sees an invalid component and
     * must re-enable it before the next quit or mute.
     */
    private void notifyVoipLeft() {
        mComponentValid = false;
        if (mOnLeftListener != null) {
            mOnLeftListener.onVoipLeft(AudioProviderImpl.this);
        }
    }
}
