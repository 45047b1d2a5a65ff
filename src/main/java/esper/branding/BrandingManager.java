/*
 * Client-side wrapper for the "esperbranding" system service, which controls a custom boot
 * animation. A lazily created single instance resolves the Binder proxy once and caches it
 * statically. Each call is guarded by checkService and logs a RemoteException instead of throwing
 * it.
 */
package esper.branding;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class BrandingManager {

    public static final String TAG = "BrandingManager";
    private static IBrandingManager sService;
    private static BrandingManager sInstance;

    private BrandingManager(Context context){
        sService = getService();
        if(sService == null){
            Log.wtf(TAG,"Unable to get EsperBrandingService. The service either"
                    + " crashed, was not started, or the interface has been"
                    + " called too early in SystemServer init.");

        }
    }

    /**
     * Reuses the cached proxy if one exists; otherwise it looks up "esperbranding" and returns
     * null when the binder is not registered.
     */
    private static IBrandingManager getService() {
        if (sService != null) {
            return sService;
        }
        IBinder b = ServiceManager.getService("esperbranding");
        if (b != null) {
            sService = IBrandingManager.Stub.asInterface(b);
            return sService;
        }
        return null;
    }

    private boolean checkService() {
        if (sService == null) {
            Log.e(TAG, " not connected to EsperBrandingService.");
            return false;
	}
	return true;
    }
    public static BrandingManager getInstance(Context context){
	if(sInstance== null){
	    sInstance = new BrandingManager(context);
	}
	return sInstance;
    }

    /**
     * Returns false when the service is missing or the remote call throws, as well as when the
     * service itself returns false.
     */
    public boolean setCustomBootAnim(String filePath) {
        if (checkService()) {
            try {
                return sService.setCustomBootAnim(filePath);
            } catch (RemoteException re) {
                Log.e(TAG, "Exception re = " + re);
            }
        }
        return false;
    }

    /**
     * Has no return value, so a missing service or a remote failure is visible only in the log.
     */
    public void disableCustomBootAnim() {
        if (checkService()) {
            try {
                sService.disableCustomBootAnim();
            } catch (RemoteException re) {
                Log.e(TAG, "Exception re = " + re);
            }
        }
    }
}
