/*
 * Declares voice-over-IP control: muting, unmuting and quitting with callbacks, a mute query, and
 * a listener for connection state, per-participant quality and active speakers.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface VoipProvider {

    enum VoipQuality {
        Good(0), Medium(1), Weak(2), Bad(3);

        private int quality;

        private VoipQuality(int value) {
            this.quality = value;
        }

        public final int getValue() {
            return this.quality;
        }

        /**
         * Overloads the enum's built-in valueOf(String) and finds the quality by scanning values()
         * for a matching int code. Any code outside 0 to 3, for example 7, falls back to Good
         * instead of failing.
         */
        public static VoipQuality valueOf(int quality) {
            for (VoipQuality q : VoipQuality.values()) {
                if (q.getValue() == quality) {
                    return q;
                }
            }

            return Good;
        }
    }

    public static class VoipQualityData {
        public Participant participant;
        public VoipQuality quality;
    }

    public static interface OnVoipEventListener {
        void onVoipConnecting(VoipProvider voipMgr);
        void onVoipConnected(VoipProvider voipMgr);
        void onVoipDisconnected(VoipProvider voipMgr, SessionError error);
        void onVoipQualityUpdated(VoipProvider voipManager, List<VoipQualityData> qualityDataList);
        void onActiveSpeakers(VoipProvider voipManager, List<Participant> participants);
    }

    void quitVoip(ApiCallback<Void> callback);
    void muteSelf(ApiCallback<Void> callback);
    void unmuteSelf(ApiCallback<Void> callback);

    boolean isMuted();
}
