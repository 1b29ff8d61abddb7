package com.belrazo.mxvideo;

/**
 * The video quality levels and the error codes of the AV provider.
 */
public interface AVProvider {

    enum VideoQuality {
        Low, Standard, High, HD
    }

    enum AVErrorCode {
        ERR_VIDEO_NO_DEVICE,
        INVALID_PARAM,
        TIMEOUT_JOINSERVER,
        INTERNAL,
        INTERNAL_SERVER,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD
    }
}
