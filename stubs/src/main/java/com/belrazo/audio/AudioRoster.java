// Stand-in for the native audio-conference engine, which no registry serves: one member of the
// audio conference as AudioController reports it.
package com.belrazo.audio;

public class AudioRoster {
    public long ssrc;
    public String rosterId;
    public boolean isMuted;

    @Override
    public String toString() {
        return "AudioRoster{ssrc=" + ssrc + ", rosterId=" + rosterId + ", isMuted=" + isMuted + '}';
    }
}
