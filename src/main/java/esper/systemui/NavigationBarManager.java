/*
 * Client-side wrapper for the "espernavigationbar" system service, with bit flags that callers
 * combine and pass to disable. The single instance from getInstance resolves and statically caches
 * the Binder proxy in its constructor. disable checks the connection and then forwards the flag
 * word unchanged, logging any RemoteException.
 */
package esper.systemui;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class NavigationBarManager {

    public static final String TAG = "NavigationBarManager";
    private static INavigationBarManager sService;
    private static NavigationBarManager sInstance;

    /**
     * Passing DISABLE_NONE (0) sets none of the flag bits below.
     */
    public static final int DISABLE_NONE = 0;
    public static final int DISABLE_HOME = 0x00200000;
    public static final int DISABLE_RECENT = 0x01000000;
    public static final int DISABLE_BACK = 0x00400000;
    /**
     * Combined mask: 0x00200000 | 0x01000000 = 0x01200000. OR in DISABLE_BACK for 0x01600000.
     */
    public static final int DISABLE_NAVIGATION = DISABLE_HOME | DISABLE_RECENT;

    private NavigationBarManager(Context context) {
        sService = getService();
        if (sService == null) {
            Log.wtf(TAG, "Unable to get EsperNavigationBarService. The service either"
                + " crashed, was not started, or the interface has been called"
                + " too early in SystemServer init.");
        }
    }

    /**
     * Same lookup-and-cache pattern as the other managers, keyed on "espernavigationbar".
     */
    private static INavigationBarManager getService() {
        if (sService != null) {
            return sService;
        }
        IBinder b = ServiceManager.getService("espernavigationbar");
        if (b != null) {
            sService = INavigationBarManager.Stub.asInterface(b);
            return sService;
        }
        return null;
    }

    private boolean checkService() {
        if (sService == null) {
            Log.e(TAG," not connected to EsperNavigationBarManager.");
            return false;
        }
        return true;
    }

    public static NavigationBarManager getInstance(Context mContext){
        if (sInstance == null) {
            sInstance = new NavigationBarManager(mContext);
        }
        return sInstance;
    }

    /**
     * Forwards the OR-combined flags exactly as given. Failures are only logged, so the caller
     * gets no signal that the call did not reach the service.
     */
    public void disable(int what) {
        try {
            if (checkService()) {
                sService.disable(what);
            }
        } catch (RemoteException re) {
            Log.e(TAG, "disable() => Exception = " + re);
        }
    }
}
