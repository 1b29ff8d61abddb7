// Stand-in for the audio-conference side of the native WebRTC media library (libmxaudio), which
// no registry serves: which audio device API the media library drives.
package org.webrtc.belrazo;

public final class MXAudioDeviceUtil {
    private MXAudioDeviceUtil() {
    }

    /** True when the Java audio API (not OpenSL) is used; the media library uses the Java one. */
    public static boolean shouldUseJavaAPI() {
        return true;
    }
}
