/*
 * Declares the VoIP audio component: leaving, muting and unmuting oneself, and reading the mute
 * state, with connection changes, per-participant call quality and active speakers pushed to
 * OnVoipEventListener.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface VoipProvider {
    void quitVoip(ApiCallback<Void> callback);
    void muteSelf(ApiCallback<Void> callback);
    void unmuteSelf(ApiCallback<Void> callback);
    boolean isMuted();

    public static enum VoipQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private int value;

        private VoipQuality(int value) {
            this.value = value;
        }

        /**
         * Scans the constants for a matching number and falls back to Good when none matches, so
         * valueOf(2) gives Weak while valueOf(7) or valueOf(-1) gives Good; it overloads the
         * enum's built-in valueOf(String).
         */
        public static VoipQuality valueOf(int val) {
            VoipQuality[] qualities = values();
            int length = qualities.length;

            for(int i = 0; i < length; ++i) {
                VoipQuality voipQuality = qualities[i];
                if(voipQuality.getValue() == val) {
                    return voipQuality;
                }
            }

            return Good;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Pairs a participant with its call quality; both fields start null.
     */
    public static class VoipQualityData {
        public Participant participant;
        public VoipProvider.VoipQuality quality;

        public VoipQualityData() {
        }
    }

    public interface OnVoipEventListener {
        void onVoipConnecting(VoipProvider voipProvider);
        void onVoipConnected(VoipProvider voipProvider);
        void onVoipDisconnected(VoipProvider voipProvider, SessionError error);
        void onVoipQualityUpdated(VoipProvider voipProvider, List<VoipQualityData> qualityData);
        void onActiveSpeakers(VoipProvider voipProvider, List<Participant> speakers);
    }
}
