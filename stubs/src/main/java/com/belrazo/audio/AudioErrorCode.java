// Stand-in for the native audio-conference engine, which no registry serves: the errors
// AudioController reports, each with its number.
package com.belrazo.audio;

public enum AudioErrorCode {
    INVALID_STATE(1),
    TIMEOUT_JOINSERVER(2),
    INTERNAL_SERVER(3),
    NETWORK_PROXY_FAILED(4),
    NETWORK_PROXY_PASSWD(5),
    AUDIO_CREATE_WEBRTC(6),
    AUDIO_DEVICE_PLAYBACK(7),
    AUDIO_DEVICE_RECORDING(8);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
