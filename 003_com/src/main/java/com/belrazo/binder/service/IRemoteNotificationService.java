/*
 * Hand-written binder interface with a single call, registerCallback, which passes one IBinder
 * from a client to the service. The nested stub is what a service returns from onBind, and it
 * unpacks incoming transactions. asInterface gives a client either that stub, when both are in the
 * same process, or a proxy that packs the call into a Parcel. Both sides use the same descriptor
 * string and transaction code, so changing either on one side breaks the other.
 */
package com.belrazo.binder.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteNotificationService extends IInterface {
    void registerCallback(IBinder binder) throws RemoteException;

    abstract class RemoteNotificationServiceStub extends Binder implements IRemoteNotificationService {

        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;

        public RemoteNotificationServiceStub() {
            // Registering the descriptor lets queryLocalInterface find this object for callers in
            // the same process, so they skip parceling.
            this.attachInterface(this, "com.belrazo.binder.service.IRemoteNotificationService");
        }

        public static IRemoteNotificationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A null result means the binder lives in another process, so calls go through the
            // proxy.
            IInterface iIn = obj.queryLocalInterface("com.belrazo.binder.service.IRemoteNotificationService");
            return (iIn != null && iIn instanceof IRemoteNotificationService) ?
                    (IRemoteNotificationService)iIn : new RemoteNotificationServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback: {
                    // Checks that the caller wrote the same interface token and throws
                    // SecurityException otherwise.
                    data.enforceInterface("com.belrazo.binder.service.IRemoteNotificationService");
                    this.registerCallback(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                // INTERFACE_TRANSACTION is the framework's request for the descriptor; any other
                // code goes to Binder's default handling.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.belrazo.binder.service.IRemoteNotificationService");
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class RemoteNotificationServiceProxy implements IRemoteNotificationService {

            private IBinder remote;

            RemoteNotificationServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCallback(IBinder remoteObject) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.belrazo.binder.service.IRemoteNotificationService");
                    data.writeStrongBinder(remoteObject);
                    // Flag 0 makes a blocking call, and readException rethrows any exception the
                    // service wrote into the reply; the finally block returns both parcels to the
                    // pool even on failure.
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
