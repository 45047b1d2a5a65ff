/*
 * Client-side wrapper that forwards backup operations over Binder to the system service registered
 * as "esperbackup". getInstance creates one instance, whose constructor looks up the service and
 * caches the proxy in a static field shared with getService. Each public call first checks that
 * proxy through checkService and then delegates. A missing service or a RemoteException is logged
 * and returned as false or null rather than thrown.
 */
package esper.backup;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.List;

public class BackupManager{

    public static final String TAG = "BackupManager";
    /**
     * Shared Binder proxy, null until a lookup succeeds. The lookup runs only when the single
     * instance is built, so if it fails then, every later call fails too.
     */
    private static IBackupManager sService;
    private static BackupManager sInstance;

    private BackupManager(Context context) {
        sService = getService();
        if (sService == null) {
            Log.wtf(TAG, "Unable to get EsperBackupService. The service either"
                    + " crashed, was not started, or the interface has been called"
                    + " too early in SystemServer init.");
        }
    }

    /**
     * Returns the cached proxy when present. Otherwise it asks ServiceManager for the
     * "esperbackup" binder and wraps it, returning null if nothing is registered.
     */
    private static IBackupManager getService() {
        if (sService != null) {
            return sService;
        }
        IBinder b = ServiceManager.getService("esperbackup");
        if (b != null) {
            sService = IBackupManager.Stub.asInterface(b);
            return sService;
        }
        return null;
    }

    /**
     * Guard that every public method calls before touching sService, so a failed lookup gives a
     * logged error instead of a NullPointerException.
     */
    private boolean checkService(){
        if (sService == null) {
                Log.e(TAG, " not connected to EsperBackupManager.");
                return false;
        }
        return true;
    }

    public static BackupManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BackupManager(context);
        }
        return sInstance;
    }

    /**
     * Returns the service's answer. It returns false both when not connected and on
     * RemoteException, so false alone does not tell a refusal from a transport failure.
     */
    public boolean takeBackup(String backupName){
        if (checkService())
            try{
                return sService.takeBackup(backupName);
            }catch(RemoteException re){
                Log.e(TAG,"takeBackup() => Exception =" + re);
            }
        return false;
    }

    public boolean restoreBackup(String archiveName,String backupName) {
        if (checkService())
            try{
                return sService.restoreBackup(archiveName,backupName);
            }catch(RemoteException re){
                Log.e(TAG,"restoreBackup() => Exception = " + re);
            }
        return false;
    }

    public boolean deleteBackup(String backupName,String password){
        if (checkService())
            try{
                return sService.deleteBackup(backupName,password);
            }catch(RemoteException re){
                Log.e(TAG,"deleteBackup() => Exception = " + re);
            }
        return false;
    }

    /**
     * On failure this returns null, not an empty list, so callers must check for null before
     * iterating.
     */
    public List<String> getBackupList(){
        if (checkService())
            try{
                return sService.getBackupList();
            }catch(RemoteException re){
                Log.e(TAG,"getBackupList() => Exception = " + re);
            }
        return null;
    }

    /**
     * Same failure contract as getBackupList: null when the service is absent or the call throws.
     */
    public List<BackupFileInfo> getBackupFileInfo(String archiveName){
        if (checkService())
            try{
                return sService.getBackupFileInfo(archiveName);
            }catch(RemoteException re){
                Log.e(TAG,"getBackupFileInfo() => Exception = " + re);
            }
        return null;
    }
}
