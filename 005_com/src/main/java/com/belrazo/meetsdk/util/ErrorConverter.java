/*
 * Maps a component type, a numeric error type and an error code onto a SessionError, each result
 * fetched by id from SessionErrorImp.getError. Error type 10 uses its own small switch, and every
 * other type is compared against AudioErrorCode values.
 */
package com.belrazo.meetsdk.util;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;

public final class ErrorConverter {
    private ErrorConverter() {}

    public static SessionError convert(MxSession.ComponentType type, int errorType, int errorCode) {
        // This default is kept when no branch below matches, so errorType 10 with code 0x21
        // returns id 1.
        SessionError ret = SessionErrorImp.getError(1);
        if (errorType == 10) {
            switch (errorCode) {
                case 0x1f:
                    // This is the only case where the component matters: Audio gives 1027, and any
                    // other component, including null, gives 1283.
                    if (type == MxSession.ComponentType.Audio)
                        ret = SessionErrorImp.getError(1027);
                    else
                        ret = SessionErrorImp.getError(1283);
                    break;
                case 0x20:
                    ret = SessionErrorImp.getError(1028);
                    break;
                default:
                    break;
            }
        } else {
            // The component type is ignored here, and the first matching AudioErrorCode wins; both
            // proxy codes give the same id 3.
            if (errorCode == AudioErrorCode.NETWORK_PROXY_PASSWD.getValue() ||
                    errorCode == AudioErrorCode.NETWORK_PROXY_FAILED.getValue()) {
                ret = SessionErrorImp.getError(3);
            } else if (errorCode == AudioErrorCode.INVALID_STATE.getValue()) {
                ret = SessionErrorImp.getError(1030);
            } else if (errorCode == AudioErrorCode.TIMEOUT_JOINSERVER.getValue()) {
                ret = SessionErrorImp.getError(1031);
            } else if (errorCode == AudioErrorCode.INTERNAL_SERVER.getValue()) {
                ret = SessionErrorImp.getError(1033);
            } else if (errorCode == AudioErrorCode.AUDIO_CREATE_WEBRTC.getValue()) {
                ret = SessionErrorImp.getError(1034);
            } else if (errorCode == AudioErrorCode.AUDIO_DEVICE_PLAYBACK.getValue() ||
                    errorCode == AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue()) {
                ret = SessionErrorImp.getError(1032);
            }
        }

        return ret;
    }
}
