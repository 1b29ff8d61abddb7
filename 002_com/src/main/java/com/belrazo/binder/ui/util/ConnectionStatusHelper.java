/*
 * Turns MxBinderSdk connection state changes into integer codes passed to a caller's callback.
 * registerConnectionStatusCallback adds one listener to the SDK instance taken at construction,
 * and cleanup removes it. Only the latest listener is held in the field, so pair each register
 * with a cleanup before registering again.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;

public class ConnectionStatusHelper {
    private MxBinderSdk.OnConnectionStateListener connectionStateListener;
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    /**
     * Should be called before {@link #cleanup()} call.
     * Reports 0 for none, 1 for connected, 2 for disconnected and 3 for connecting.
     */
    public void registerConnectionStatusCallback(Interactor.Callback<Integer> resultCallback) {
        // The error reason and type are ignored, and RECONNECTING reports the same code as
        // CONNECTING. A null callback still registers a listener, which then reports nothing.
        connectionStateListener = new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState state,
                                                 MxBinderSdk.ConnectionErrorReason reason, MxBinderSdk.ConnectionErrorType type) {
                switch (state) {
                    case NONE:
                        if (null != resultCallback) {
                            resultCallback.onCompleted(0);
                        }
                        break;
                    case DISCONNECTED:
                        if (null != resultCallback) {
                            resultCallback.onCompleted(2);
                        }
                        break;
                    case CONNECTED:
                        if (null != resultCallback) {
                            resultCallback.onCompleted(1);
                        }
                        break;
                    case CONNECTING:
                    case RECONNECTING:
                        if (null != resultCallback) {
                            resultCallback.onCompleted(3);
                        }
                        break;
                }
            }
        };
        binderSdk.addConnectionStateListener(connectionStateListener);

    }

    public void cleanup() {
        // Calling this again, or without a prior registration, does nothing, because the field is
        // cleared after removal.
        if (null != connectionStateListener) {
            binderSdk.removeConnectionStateListener(connectionStateListener);
            connectionStateListener = null;
        }
    }
}
