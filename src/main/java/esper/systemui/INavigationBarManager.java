/*
 * Calls a Binder service with a single method, disable, sent as transaction
 * FIRST_CALL_TRANSACTION. asInterface hands back the local object in the service's own process and
 * a Proxy elsewhere. The Proxy writes the descriptor token and the int, then blocks until the
 * service replies. It rethrows any exception the service reported.
 */
package esper.systemui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "espernavigationbar" system service of EEA devices (AIDL form: the
 * service implements the Stub, clients get a Proxy from {@link Stub#asInterface}).
 */
public interface INavigationBarManager extends IInterface {

    void disable(int what) throws RemoteException;

    abstract class Stub extends Binder implements INavigationBarManager {
        private static final String DESCRIPTOR = "esper.systemui.INavigationBarManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INavigationBarManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INavigationBarManager ? (INavigationBarManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements INavigationBarManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void disable(int what) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int is sent unchanged; the service decides what its bits do.
                    data.writeInt(what);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both pooled parcels are returned in finally, whether transact succeeded or
                    // threw.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
