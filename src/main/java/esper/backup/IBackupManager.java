/*
 * Calls a Binder service that manages backups. asInterface returns the service object itself when
 * it lives in the caller's process, otherwise a Proxy. The Proxy turns each method into a
 * transaction numbered FIRST_CALL_TRANSACTION plus the method's position in the interface. It
 * writes the string arguments in order and reads the reply. The numbering and the descriptor token
 * must match the service's side, so reordering the methods changes which call the service runs.
 */
package esper.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the "esperbackup" system service of EEA devices (AIDL form: the service
 * implements the Stub, clients get a Proxy from {@link Stub#asInterface}).
 */
public interface IBackupManager extends IInterface {

    boolean takeBackup(String backupName) throws RemoteException;

    boolean restoreBackup(String archiveName, String backupName) throws RemoteException;

    boolean deleteBackup(String backupName, String password) throws RemoteException;

    List<String> getBackupList() throws RemoteException;

    List<BackupFileInfo> getBackupFileInfo(String archiveName) throws RemoteException;

    abstract class Stub extends Binder implements IBackupManager {
        /**
         * Written first into every request; the receiving side checks it before reading any
         * arguments.
         */
        private static final String DESCRIPTOR = "esper.backup.IBackupManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBackupManager asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds the object only in the service's own process, where calls
            // then run directly without parcelling.
            return local instanceof IBackupManager ? (IBackupManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBackupManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends call number {@code index} (declaration order) with the given strings. */
            private Parcel call(int index, String... args) throws RemoteException {
                // Both parcels come from a pool. data is always recycled in finally. reply is
                // recycled here only on failure; otherwise it goes to the caller, who must read it
                // and then recycle it.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args)
                        data.writeString(arg);
                    // Flag 0 makes the call synchronous, so the thread blocks until the service
                    // replies. readException then rethrows any exception the service wrote into
                    // the reply.
                    remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private boolean callBoolean(int index, String... args) throws RemoteException {
                Parcel reply = call(index, args);
                // Booleans travel as ints, and any non-zero value reads as true.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public boolean takeBackup(String backupName) throws RemoteException {
                return callBoolean(0, backupName);
            }

            @Override
            public boolean restoreBackup(String archiveName, String backupName) throws RemoteException {
                return callBoolean(1, archiveName, backupName);
            }

            @Override
            public boolean deleteBackup(String backupName, String password) throws RemoteException {
                return callBoolean(2, backupName, password);
            }

            @Override
            public List<String> getBackupList() throws RemoteException {
                Parcel reply = call(3);
                // Returns null when the service wrote a null list.
                List<String> result = reply.createStringArrayList();
                reply.recycle();
                return result;
            }

            @Override
            public List<BackupFileInfo> getBackupFileInfo(String archiveName) throws RemoteException {
                Parcel reply = call(4, archiveName);
                // Rebuilds each element through BackupFileInfo.CREATOR, so both sides must agree
                // on its field order.
                List<BackupFileInfo> result = reply.createTypedArrayList(BackupFileInfo.CREATOR);
                reply.recycle();
                return result;
            }
        }
    }
}
