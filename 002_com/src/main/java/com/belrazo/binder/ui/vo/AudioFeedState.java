package com.belrazo.binder.ui.vo;

/**
 * The state of a voice message in a list: at rest, downloading, playing, or being recorded.
 */
public enum AudioFeedState {
    NORMAL,
    DOWNLOAD,
    PLAYING,
    RECORDING
}
