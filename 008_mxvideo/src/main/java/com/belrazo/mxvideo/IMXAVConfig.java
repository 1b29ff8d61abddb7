package com.belrazo.mxvideo;

import com.belrazo.mxtp.MXTPConfConfig;

/**
 * What the video provider is asked to join, and the statuses it reports to its sink.
 */
public interface IMXAVConfig {

    public static class VideoConfig {
        public MXTPConfConfig tpConfig = new MXTPConfConfig();
        public AVProvider.VideoQuality quality;
        public boolean isBroadcast;
        public boolean isPresenter;
    }

    /**
     * In the order of the kAVSessionStatus numbers of MXAVConfig, so a status number is the
     * constant's ordinal.
     */
    public static enum MXVideoStatus {
        kAVVideoStatusNone,
        kAVVideoStatusError,
        kAVVideoStatusJoining,
        kAVVideoStatusJoined,
        kAVVideoStatusLeaving,
        kAVVideoStatusLeft
    }
}
