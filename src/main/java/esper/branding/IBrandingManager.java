/*
 * Calls a Binder service that sets or clears a custom boot animation. asInterface returns the
 * local object in the service's process and a Proxy elsewhere. The Proxy sends each call as a
 * synchronous transaction: FIRST_CALL_TRANSACTION for setCustomBootAnim and the next code for
 * disableCustomBootAnim. That order must match the service's.
 */
package esper.branding;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "esperbranding" system service of EEA devices (AIDL form: the service
 * implements the Stub, clients get a Proxy from {@link Stub#asInterface}).
 */
public interface IBrandingManager extends IInterface {

    boolean setCustomBootAnim(String filePath) throws RemoteException;

    void disableCustomBootAnim() throws RemoteException;

    abstract class Stub extends Binder implements IBrandingManager {
        private static final String DESCRIPTOR = "esper.branding.IBrandingManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBrandingManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBrandingManager ? (IBrandingManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBrandingManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean setCustomBootAnim(String filePath) throws RemoteException {
                // The path is sent as a plain string. The return expression is evaluated before
                // finally recycles both parcels, so the result is read first.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    // An int reply where non-zero means true. readException runs first and
                    // rethrows a service-side exception, so no result is read after a failure.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disableCustomBootAnim() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    // Nothing is sent back, but readException still surfaces a failure on the
                    // service side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
