// Stand-in for the native audio-conference engine, which no registry serves: the network quality
// of one member of the audio conference, by its SSRC.
package com.belrazo.audio;

public class AudioRosterNetwork {

    public enum Quality {
        Good(0), Medium(1), Weak(2), Bad(3);

        private final int value;

        Quality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public long ssrc;
    public Quality quality = Quality.Good;
}
