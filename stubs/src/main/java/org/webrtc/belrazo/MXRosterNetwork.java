// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: the network quality of one roster, by its audio SSRC.
package org.webrtc.belrazo;

public class MXRosterNetwork {
    public enum Quality {
        AudioQualityGood(0),
        AudioQualityMedium(1),
        AudioQualityWeak(2),
        AudioQualityBad(3);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long ssrc;
    public Quality quality = Quality.AudioQualityGood;
}
