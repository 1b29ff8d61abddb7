// Stand-in for the native audio-conference engine (AudioController of the audio library), which no
// registry serves: it joins and leaves the audio of a meet at once on this machine, keeps the mute
// state of this client and of the peers it was told about (by this client, or by the conference's
// server: a client elsewhere that joined the conference), and reports each change to its listener;
// it tells the conference's server of its own client's join, mute and unmute, and leave.
package com.belrazo.audio;

import android.content.Context;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioController {

    public enum AudioSessionState {
        Joining, Joined, Leaving, Left
    }

    public enum AudioStatus {
        NotJoin, Muted, Unmuted
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(AudioErrorCode errorCode);
    }

    public interface OnACEventListener {
        void onACStatusNotification(AudioController audioController, AudioSessionState status);

        void onACError(AudioController audioController, AudioErrorCode errCode);

        void onACRosterNetworkInfo(AudioController audioController, AudioRosterNetwork[] rosterNetwork);

        void onACActiveSpeakers(AudioController audioController, long[] ssrcs, String[] rosterIDs);

        void onACDeviceVolumeLevel(AudioController audioController, long speaker, long mic);

        void onACRostersUpdated(AudioController audioController, List<AudioRoster> rosters, long errCode);

        void onACRostersLeft(AudioController audioController, List<AudioRoster> rosters);
    }

    /** The conference's server: hears a client's engine join (muted or not), mute, unmute and leave. */
    public interface OnConferenceListener {
        void onRosterAudio(String conferenceId, String rosterId, long ssrc, boolean muted, boolean joined);
    }

    /** Set by whoever stands in for the conference's server. */
    public static OnConferenceListener sConferenceServer;

    private static AudioController sInstance;
    private static long sNextSSRC = 1;

    private final OnACEventListener mListener;
    private AudioConfig mConfig;
    private boolean mJoined;
    private boolean mMuted;
    private long mSSRC;
    private final Map<String, AudioRoster> mPeers = new HashMap<>();

    private AudioController(Context context, OnACEventListener listener) {
        mListener = listener;
    }

    public static synchronized AudioController getInstance(Context context, OnACEventListener listener) {
        if (sInstance == null) {
            sInstance = new AudioController(context, listener);
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    public void joinAudio(AudioConfig config, NetworkProxy proxy, ApiCallback callback) {
        if (mJoined) {
            if (callback != null) {
                callback.onFailed(AudioErrorCode.INVALID_STATE);
            }
            return;
        }
        mConfig = config;
        notifyStatus(AudioSessionState.Joining);
        mSSRC = sNextSSRC++;
        mMuted = config != null && config.bJoinMuted;
        mJoined = true;
        notifyStatus(AudioSessionState.Joined);
        if (callback != null) {
            callback.onSuccess();
        }
        notifyRostersUpdated();
        reportToConference();
    }

    /**
     * The conference's server: a client elsewhere joined the audio of that conference (its roster
     * id and ssrc, muted or not); the engine joined to that conference takes it as a peer, unless it
     * is its own client.
     */
    public static synchronized void onPeerJoined(String conferenceId, String rosterId, long ssrc, boolean muted) {
        AudioController engine = sInstance;
        if (engine == null || !engine.mJoined || engine.mConfig == null || !conferenceId.equals(engine.mConfig.tpConfig.meetId)
                || rosterId.equals(engine.mConfig.tpConfig.rosterId)) {
            return;
        }
        AudioRoster peer = new AudioRoster();
        peer.rosterId = rosterId;
        peer.ssrc = ssrc;
        peer.isMuted = muted;
        engine.mPeers.put(rosterId, peer);
        engine.notifyRostersUpdated();
    }

    public void leaveAudio(ApiCallback callback) {
        if (!mJoined) {
            if (callback != null) {
                callback.onFailed(AudioErrorCode.INVALID_STATE);
            }
            return;
        }
        notifyStatus(AudioSessionState.Leaving);
        mJoined = false;
        List<AudioRoster> left = new ArrayList<>();
        left.add(selfRoster());
        mPeers.clear();
        reportToConference();
        // the engine reports its own roster leaving before it has left: whoever hears that it left
        // may release the engine
        if (mListener != null) {
            mListener.onACRostersLeft(this, left);
        }
        notifyStatus(AudioSessionState.Left);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void muteSelf(ApiCallback callback) {
        setSelfMuted(true, callback);
    }

    public void unmuteSelf(ApiCallback callback) {
        setSelfMuted(false, callback);
    }

    public void sendDTMF(char key, ApiCallback callback) {
        if (callback == null) {
            return;
        }
        if (!mJoined) {
            callback.onFailed(AudioErrorCode.INVALID_STATE);
        } else {
            callback.onSuccess();
        }
    }

    public void mutePeer(String rosterId, ApiCallback callback) {
        setPeerMuted(rosterId, true, callback);
    }

    public void unmutePeer(String rosterId, ApiCallback callback) {
        setPeerMuted(rosterId, false, callback);
    }

    public void muteAll(ApiCallback callback) {
        if (!mJoined) {
            if (callback != null) {
                callback.onFailed(AudioErrorCode.INVALID_STATE);
            }
            return;
        }
        for (AudioRoster peer : mPeers.values()) {
            peer.isMuted = true;
        }
        if (callback != null) {
            callback.onSuccess();
        }
        notifyRostersUpdated();
    }

    public AudioStatus getAudioStatusById(String rosterId) {
        if (!mJoined) {
            return AudioStatus.NotJoin;
        }
        if (mConfig != null && mConfig.tpConfig != null && rosterId != null && rosterId.equals(mConfig.tpConfig.rosterId)) {
            return mMuted ? AudioStatus.Muted : AudioStatus.Unmuted;
        }
        AudioRoster peer = mPeers.get(rosterId);
        if (peer == null) {
            return AudioStatus.NotJoin;
        }
        return peer.isMuted ? AudioStatus.Muted : AudioStatus.Unmuted;
    }

    public long getSSRC() {
        return mSSRC;
    }

    public boolean isMuted() {
        return mMuted;
    }

    private void setSelfMuted(boolean muted, ApiCallback callback) {
        if (!mJoined) {
            if (callback != null) {
                callback.onFailed(AudioErrorCode.INVALID_STATE);
            }
            return;
        }
        mMuted = muted;
        reportToConference();
        if (callback != null) {
            callback.onSuccess();
        }
        notifyRostersUpdated();
    }

    private void setPeerMuted(String rosterId, boolean muted, ApiCallback callback) {
        if (!mJoined) {
            if (callback != null) {
                callback.onFailed(AudioErrorCode.INVALID_STATE);
            }
            return;
        }
        AudioRoster peer = mPeers.get(rosterId);
        if (peer == null) {
            peer = new AudioRoster();
            peer.rosterId = rosterId;
            peer.ssrc = sNextSSRC++;
            mPeers.put(rosterId, peer);
        }
        peer.isMuted = muted;
        if (callback != null) {
            callback.onSuccess();
        }
        notifyRostersUpdated();
    }

    private AudioRoster selfRoster() {
        AudioRoster self = new AudioRoster();
        self.ssrc = mSSRC;
        self.isMuted = mMuted;
        self.rosterId = mConfig != null && mConfig.tpConfig != null ? mConfig.tpConfig.rosterId : null;
        return self;
    }

    private void reportToConference() {
        if (sConferenceServer != null && mConfig != null) {
            sConferenceServer.onRosterAudio(mConfig.tpConfig.meetId, mConfig.tpConfig.rosterId, mSSRC, mMuted, mJoined);
        }
    }

    private void notifyStatus(AudioSessionState state) {
        if (mListener != null) {
            mListener.onACStatusNotification(this, state);
        }
    }

    private void notifyRostersUpdated() {
        if (mListener == null || !mJoined) {
            return;
        }
        List<AudioRoster> rosters = new ArrayList<>();
        rosters.add(selfRoster());
        rosters.addAll(mPeers.values());
        mListener.onACRostersUpdated(this, rosters, 0);
    }
}
