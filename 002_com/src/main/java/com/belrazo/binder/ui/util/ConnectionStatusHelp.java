/*
 * Translates connection-state events from the binder SDK into integer codes that are passed to an
 * Interactor callback, and detaches that listener again on cleanup.
 * registerConnectionStatusCallback keeps the listener in a field and adds it to the SDK. cleanup
 * removes that same instance and clears the field, so cleanup is meant to follow registration.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;

public class ConnectionStatusHelp {

    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();

    // This listener is used to monitor connection state changes
    private MxBinderSdk.OnConnectionStateListener connectionListener;

    /**
     * A null callback is accepted: the listener is still added but reports nothing.
     */
    public void registerConnectionStatusCallback(
            final Interactor.Callback<Integer> callback) {
        connectionListener = new MxBinderSdk.OnConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(MxBinderSdk.ConnectionState state,
                                                 MxBinderSdk.ConnectionErrorReason type,
                                                 MxBinderSdk.ConnectionErrorType errorType) {
                // The error reason and error type arguments are ignored; only the state picks the
                // code, and any state not listed below reports nothing.
                switch (state) {
                    // CONNECTING and RECONNECTING share code 3, so the receiver cannot tell a
                    // first connection from a reconnection.
                    case CONNECTING:
                    case RECONNECTING:
                        if (callback != null) {
                            callback.onCompleted(3);
                        }
                        break;
                    case DISCONNECTED:
                        if (callback != null) {
                            callback.onCompleted(2);
                        }
                        break;
                    case CONNECTED:
                        if (callback != null) {
                            callback.onCompleted(1);
                        }
                        break;
                    case NONE:
                        if (callback != null) {
                            callback.onCompleted(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        sdk.addConnectionStateListener(connectionListener);
    }

    public void cleanup() {
        // The guard makes cleanup do nothing if it runs before registration or a second time.
        if (connectionListener != null) {
            sdk.removeConnectionStateListener(connectionListener);
            connectionListener = null;
        }
    }


}
