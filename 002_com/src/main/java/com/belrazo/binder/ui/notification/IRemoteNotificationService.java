package com.belrazo.binder.ui.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of MXRemoteNotificationService with a single call: the client hands in a
 * binder of its own, so the service can watch for the client process dying.
 */
public interface IRemoteNotificationService extends IInterface {

    void setBinder(IBinder binder) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteNotificationService {

        private static final String DESCRIPTOR = "com.belrazo.binder.ui.notification.IRemoteNotificationService";

        static final int TRANSACTION_setBinder = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setBinder(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
