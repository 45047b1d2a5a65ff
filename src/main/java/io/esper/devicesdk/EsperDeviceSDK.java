package io.esper.devicesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.shoonyaos.sdk.SDKService;

import esper.backup.BackupFileInfo;
import esper.backup.BackupManager;
import esper.branding.BrandingManager;
import esper.systemui.NavigationBarManager;

import io.esper.devicesdk.exceptions.ActivationFailedException;
import io.esper.devicesdk.exceptions.EsperSDKNotFoundException;
import io.esper.devicesdk.exceptions.FeatureNotSupportedException;
import io.esper.devicesdk.exceptions.InactiveSDKException;
import io.esper.devicesdk.exceptions.InvalidAndroidSdkException;
import io.esper.devicesdk.exceptions.PathNotFoundException;
import io.esper.devicesdk.exceptions.UnsupportedDeviceException;
import io.esper.devicesdk.models.EsperDeviceInfo;
import io.esper.devicesdk.utils.EeaUtils;
import io.esper.devicesdk.utils.EsperSDKVersions;
import io.esper.devicesdk.utils.ThreadUtils;
import io.esper.devicesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.json.JSONException;
import org.json.JSONObject;

@ParametersAreNonnullByDefault
public class EsperDeviceSDK {
    /**
     * In milliseconds: the longest wait for onServiceConnected per rebind attempt.
     */
    private static final int SERVICE_BIND_TIMEOUT = 10_000;
    private static final String DPC_PARENT_PACKAGE = "io.shoonya.shoonyadpc";
    private static final String ESPER_SDK_SERVICE = "com.shoonyaos.shoonyadpc.services.EsperSDKService";
    private static final String TAG = "EsperDeviceSDK";
    private static final String ESPER_DEVICE_SDK_TEST = "io.esper.devicesdk.test";

    public static final String ROTATION_STATE_LANDSCAPE_ONLY = "LANDSCAPE_ONLY";
    public static final String ROTATION_STATE_PORTRAIT_ONLY = "PORTRAIT_ONLY";
    public static final String ROTATION_STATE_INVERTED_LANDSCAPE_ONLY = "INVERTED_LANDSCAPE_ONLY";
    public static final String ROTATION_STATE_INVERTED_PORTRAIT_ONLY = "INVERTED_PORTRAIT_ONLY";
    public static final String ROTATION_STATE_AUTO = "AUTO";

    private static final Object LOCK = new Object();

    /**
     * Result of the latest bindService call, refreshed on every rebind.
     */
    private boolean esperSdkPresent;

    private static SDKService esperSdkService;
    private static IBinder rawBinder;
    private static EsperDeviceSDK esperDeviceSDKInstance;

    private final Context context;
    private final Handler handler;

    private boolean testMode = false;
    private boolean testActive = false;

    private static ServiceConnection sdkSC = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: connected to SDK service");
            esperSdkService = SDKService.Stub.asInterface(iBinder);
            rawBinder = iBinder;
            // The notify must happen under LOCK, the monitor synchronizedSdkSetup waits on. Both
            // fields are assigned before it, so a woken waiter sees them set.
            synchronized (LOCK) {
                LOCK.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: disconnected from SDK service");
            // Only the service reference is cleared and rawBinder stays set. isBindingUnavailable
            // treats a null service as unavailable, so the next call rebinds.
            esperSdkService = null;
        }
    };

    private EsperDeviceSDK(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        bindSDKService();
    }


    private void bindSDKService() {
        Intent sdkService = new Intent();
        ComponentName serviceComponentName = new ComponentName(DPC_PARENT_PACKAGE, ESPER_SDK_SERVICE);
        sdkService.setComponent(serviceComponentName);
        // Binding through the application context keeps the connection independent of the context
        // passed to getInstance. bindService returns false when the component cannot be found or
        // bound, and that makes synchronizedSdkSetup fail without waiting.
        Context applicationContext = this.context.getApplicationContext();
        esperSdkPresent = applicationContext.bindService(sdkService, sdkSC, Context.BIND_AUTO_CREATE);
        Log.v(TAG, "SDK service present: " + esperSdkPresent);
    }

    private interface EsperSdkServiceConnectionSuccessCallback {
        void onConnected() throws RemoteException;
    }

    /**
     * Default form: operations are refused with InactiveSDKException until the SDK is activated.
     */
    private void executeAfterServiceConnected(EsperSdkServiceConnectionSuccessCallback connectionSuccessCallback, Callback failureCallback) {
        executeAfterServiceConnected(connectionSuccessCallback, failureCallback, true);
    }

    private void executeAfterServiceConnected(EsperSdkServiceConnectionSuccessCallback connectionSuccessCallback, Callback failureCallback, boolean checkActivation) {
        // Activation is checked on the worker thread after binding. A RemoteException from the
        // check or the operation reaches failureCallback on this thread, while a missing service
        // is posted to the main thread.
        executeAfterServiceConnected(() -> {
            try {
                if (checkActivation && requiresActivation()) {
                    failureCallback.onFailure(new InactiveSDKException());
                } else {
                    connectionSuccessCallback.onConnected();
                }
            } catch (RemoteException e) {
                failureCallback.onFailure(e);
                e.printStackTrace();
            }
        }, () -> {
            handler.post(() -> failureCallback.onFailure(new EsperSDKNotFoundException()));
        });
    }

    /**
     * Setup and the chosen callback run on a ThreadUtils worker, never on the caller's thread,
     * because synchronizedSdkSetup may block for up to 10 s.
     */
    private void executeAfterServiceConnected(Runnable connectionSuccessCallback, Runnable failureCallback) {
        ThreadUtils.execute(() -> {
            if (synchronizedSdkSetup()) {
                connectionSuccessCallback.run();
            } else {
                failureCallback.run();
            }
        });
    }

    private boolean requiresActivation() throws RemoteException {
        // In test mode the service is not asked; testActive alone decides.
        if (testMode) {
            return !testActive;
        } else {
            // Below API level 4 there is no activation API, so activation is not required.
            return getAPILevel() >= 4 && !esperSdkService.isActivated();
        }
    }

    /**
     * Sets if device DPC SDK should work in Test mode (use only from instrumentation tests running against this SDK)
     * @param active should use the services offered by SDK as active or not
     */
    public void setTestMode(boolean active) {
        String packageName = context.getApplicationContext().getPackageName();
        Log.d(TAG, "Trying to set test mode with SDK Activation " + active + " for package: " + packageName);
        // Test mode can only be turned on from this exact package. Any other caller gets a log
        // line and nothing changes.
        if (packageName.equals(ESPER_DEVICE_SDK_TEST)) {
            Log.d(TAG, "Test mode set with SDK Activation " + active);
            testMode = true;
            testActive = active;
        } else {
            Log.e(TAG, "Test mode denied, invalid package");
        }
    }

    /**
     * Returns true if SDK has been activated and is ready to use
     * @param callback The callback with connection status
     */
    public void isActivated(Callback<Boolean> callback) {
        // checkActivation is false so this can be asked before activation.
        executeAfterServiceConnected(() -> {
            if (getAPILevel() >= 4) {
                boolean active = esperSdkService.isActivated();
                handler.post(() -> callback.onResponse(active));
            } else {
                // If there is no activation API available, DPCs don't require a
                // activation
                handler.post(() -> callback.onResponse(true));
            }
        }, callback, false);
    }

    /**
     * Activates the SDK using the activation key. This needs to be done prior to using any SDK APIs.
     * @param key The activation key
     * @param callback The callback with connection status
     */
    public void activateSDK(final String key, Callback<Void> callback) {
        // checkActivation is false here, since activation has to be possible while the SDK is
        // still inactive.
        executeAfterServiceConnected(() -> {
            if (getAPILevel() >= 4) {
                if (esperSdkService.activate(key)) {
                    handler.post(() -> callback.onResponse(null));
                } else {
                    handler.post(() -> callback.onFailure(new ActivationFailedException()));
                }
            } else {
                // If there is no activation API available, DPCs don't require a
                // activation
                handler.post(() -> callback.onResponse(null));
            }
        }, callback, false);
    }

    /**
     * Returns the Esper Device information for the given device
     * @param callback The callback with connection status
     */
    public void getEsperDeviceInfo(Callback<EsperDeviceInfo> callback) {
        executeAfterServiceConnected(() -> {
            String esperId = esperSdkService.getEsperDeviceId();

            String imei1 = null;
            String imei2 = null;
            String sn = null;

            // Below API level 3 the serial and IMEIs are not queried and stay null in the returned
            // info.
            if (getAPILevel() >= 3) {
                sn = esperSdkService.getSerialNo();
                imei1 = esperSdkService.getImei1();
                imei2 = esperSdkService.getImei2();
            }

            EsperDeviceInfo info = new EsperDeviceInfo(esperId, sn, imei1, imei2);
            handler.post(() -> callback.onResponse(info));
        }, callback);
    }

    /**
     * Starts the Esper DOCK if the device DPC supports this capability
     * @param callback The callback with connection status
     */
    public void startDock(Callback<Void> callback) {
        // Unlike isActivated and activateSDK, this and most operations below call the callback
        // directly on the worker thread instead of posting to the main thread.
        executeAfterServiceConnected(() -> {
            esperSdkService.startDockService();
            callback.onResponse(null);
        }, callback);
    }

    /**
     * Shows the Esper DOCK if the device DPC supports this capability
     * @param callback The callback with connection status
     */
    public void showDock(Callback<Void> callback) {
        executeAfterServiceConnected(() -> {
            esperSdkService.showDock();
            callback.onResponse(null);
        }, callback);
    }

    /**
     * Stops the Esper DOCK if the device EsperDPC supports this capability
     * @param callback The callback with connection status
     */
    public void stopDock(Callback<Void> callback) {
        executeAfterServiceConnected(() -> {
            esperSdkService.stopDockService();
            callback.onResponse(null);
        }, callback);
    }

    /**
     * Clears the data of the given apps on the device
     * @param packages The list of app package names
     * @param callback The callback with connection status and the list of packages for whom clearing data failed
     */
    public void clearAppData(ArrayList<String> packages, Callback<ArrayList<String>> callback) {
        executeAfterServiceConnected(() -> {
            // The service fills this with the packages it could not clear. The callback gets null,
            // not an empty list, when none failed.
            ArrayList<String> failedPackages = new ArrayList<>();
            esperSdkService.clearAppData(packages, failedPackages);
            if (failedPackages.size() > 0) {
                callback.onResponse(failedPackages);
            } else {
                callback.onResponse(null);
            }
        }, callback);
    }

    /**
     * Sets the given app op mode to Allow or deny
     * @param mode The app mode, for e.g. AppOpsManager.OP_REQUEST_INSTALL_PACKAGES
     * @param allow Whether to allow or deny
     * @param callback The callback with connection status
     */
    public void setAppOpMode(int mode, boolean allow, Callback<Void> callback) {
        executeAfterServiceConnected(() -> {
            // Checked before the API-level branch, so a DPC without this feature flag fails here
            // whatever its level.
            if (!isSDKFeatureSupported("sdk_appOp_management", 1)) {
                callback.onFailure(new FeatureNotSupportedException());
                return;
            }
            // Below API level 7 the call completes in one step. From level 7 the service returns a
            // request id whose status is polled.
            if (getAPILevel() < 7) {
                esperSdkService.setAppOpMode(context.getPackageName(), mode, allow);
                callback.onResponse(null);
            } else {
                try {
                    final String requestId = esperSdkService.setAppOpMode2(context.getPackageName(), mode, allow);
                    // Poll the request status until it is no longer in progress
                    new Thread(() -> {
                        try {
                            String status;
                            while (true) {
                                status = esperSdkService.getSetAppOpModeStatus(requestId);
                                if (!"APP_OP_MODE_IN_PROGRESS".equals(status)) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {}
                            }
                            // Only the exact APP_OP_MODE_SUCCESS counts as success. Any status
                            // other than the generic failure is passed on as the exception
                            // message.
                            if ("APP_OP_MODE_SUCCESS".equals(status)) {
                                callback.onResponse(null);
                            } else if ("APP_OP_MODE_FAILED_OR_NOT_REQUESTED".equals(status)) {
                                callback.onFailure(new Exception("Internal error"));
                            } else {
                                callback.onFailure(new Exception(status));
                            }

                        } catch (Throwable t) {
                            callback.onFailure(t);
                        }
                    }).start();
                } catch (RemoteException e) {
                    callback.onFailure(e);
                }
            }
        }, callback);
    }

    /**
     * Enables or disables Wifi tethering on the device
     * @param ssid desired SSID in case tethering is enabled, ignored otherwise
     * @param security desired security in case tethering is enabled, ignored otherwise
     * @param enable true to enable tethering, false to disable it
     * @param callback The callback with connection status and status of tethering
     */
    public void enableWifiTethering(String ssid, String security, boolean enable, Callback<String> callback) {
        executeAfterServiceConnected(() -> {
            String tetheringStatus = esperSdkService.enableWifiTethering(ssid, security, enable);

            callback.onResponse(tetheringStatus);
        }, callback);
    }

    /**
     * Updates the settings of the SDK with settings such as agent status
     * @param callback The callback with agent status
     */
    public void getDeviceSettings(Callback<JSONObject> callback) {
        Log.d(TAG, "getDeviceSettings: called");
        executeAfterServiceConnected(() -> {
            try {
                JSONObject data = new JSONObject(esperSdkService.getDeviceSettings());
                callback.onResponse(data);
            } catch (JSONException | RemoteException e) {
                Log.e(TAG, "getDeviceSettings: Unable to convert Device Settings to JSON", e);
                callback.onFailure(e);
            }
        }, callback);

    }

    /**
     * Enables or disables mobile data
     * @param enable true if data should be enabled
     * @param callback The callback with connection status and true if the operation succeeded, false if it failed
     */
    public void enableMobileData(boolean enable, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.enableMobileData(enable);
            callback.onResponse(status);
        }, callback);
    }

    /**
     * Sets the device brightness
     * @param value The value of brightness to be set
     * @param callback The callback with connection status and true if the operation succeeded, false if it failed
     */
    public void setBrightness(int value, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.setBrightness(value);
            callback.onResponse(status);
        }, callback);
    }

    /**
     * Reboots the device using the EsperDPC
     * @param callback The callback with connection status and true if the operation succeeded, false if it failed
     */
    public void reboot(Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.reboot();
            callback.onResponse(status);
        }, callback);
    }

    /**
     * If your app is running on kiosk mode, this API can be used to un-kiosk it
     * @param callback The callback with connection status
     */
    public void unlockDevice(Callback<Void> callback) {
        executeAfterServiceConnected(() -> {
            esperSdkService.unlockDevice();
            callback.onResponse(null);
        }, callback);
    }

    /**
     * Add a new apn direct line using the EsperDPC
     * @param callback The callback with connection status and resulting apn id if the operation succeeded, -1 if it failed
     * @param json The json representing the apn to be added
     */
    public void addNewApnConfig(Callback<Integer> callback, String json) {
        executeAfterServiceConnected(() -> {
            int status = esperSdkService.addNewApnConfig(json);
            callback.onResponse(status);
        }, callback);
    }

    /**
     * Update an apn direct line using the EsperDPC
     * @param callback The callback with connection status and resulting apn id if the operation succeeded, -1 if it failed
     * @param id id of apn to be updated
     * @param values The json representing the apn to be updated
     */
    public void updateUpdateApnConfig(Callback<Integer> callback, String id, String values) {
        executeAfterServiceConnected(() -> {
            int status = esperSdkService.updateUpdateApnConfig(id, values);
            callback.onResponse(status);
        }, callback);
    }

    /**
     * Remove an apn direct line using the EsperDPC
     * @param callback The callback with connection status and resulting apn id if the operation succeeded, -1 if it failed
     * @param id id of apn to be removed
     */
    public void removeApnConfig(Callback<Integer> callback, String id) {
        executeAfterServiceConnected(() -> {
            int status = esperSdkService.removeApnConfig(id);
            callback.onResponse(status);
        }, callback);
    }


    /**
     * Set default apn using the EsperDPC
     * @param callback The callback with connection status and resulting apn id if the operation succeeded, -1 if it failed
     * @param id id of apn to be set as default
     */
    public void setDefaultApn(Callback<Integer> callback, String id) {
        executeAfterServiceConnected(() -> {
            int status = esperSdkService.setDefaultApn(id);
            callback.onResponse(status);
        }, callback);
    }

    /**
     * Allows or prevents power off using the EsperDPC
     * @param allow true if can allow switching off the device
     * @param callback The callback with connection status and true if the operation succeeded, false if it failed
     */
    public void allowPowerOff(boolean allow, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.allowPowerOff(allow);
            callback.onResponse(status);
        }, callback);
    }

    /**
     * Changes the state of the provided package on the device
     * @param pkgName The package for which the state of the app should be updated
     * @param state The desired state of the app for e.g. ENABLE, DISABLE, DISABLE_USER etc
     * @param callback The callback with connection status and result of the operation
     */
    public void changeAppState(final String pkgName, final String state, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean result = esperSdkService.changeAppState(pkgName, state);
            callback.onResponse(result);
        }, callback);
    }

    /**
     * Returns the API level of the available SDK.
     * @return The Integer for API level (different from the Android API Level). 0 if Service is not available
     */
    public int getAPILevel() {
        // -2147483647 is Integer.MIN_VALUE + 1. It is used as the default so it stays distinct
        // from Integer.MIN_VALUE, which goes to the fallback below.
        int apiLevelFromDeclaration = Utils.getMetaDataValue(context, DPC_PARENT_PACKAGE, "device-sdk-api-level", -2147483647);
        if (apiLevelFromDeclaration == -2147483647) {
            // case-1: No device SDK service present, no API level present.
            return 0;
        } else if (apiLevelFromDeclaration != Integer.MIN_VALUE) {
            // Service present and sends us the API Level
            return apiLevelFromDeclaration;
        }

        // Older DPCs don't declare the API level; infer it from the app-op feature flag
        return isSDKFeatureSupported("sdk_appOp_management", 1)? 2 : 1;
    }

    public String getAPIReleaseName() {
        // getAPILevel rereads the DPC's metadata on each call. 0 means no DPC was found, so there
        // is no release name.
        if (getAPILevel() == 0) {
            return null;
        } else {
            return EsperSDKVersions.getSDKReleaseName(getAPILevel());
        }
    }

    /**
     * The declared value must equal supportedValue exactly; any other value means unsupported.
     */
    private boolean isSDKFeatureSupported(String metadataKey, int supportedValue){
        // If the metadata is not added/defined we assume the feature is not supported
        int metaDataValue = Utils.getMetaDataValue(context, DPC_PARENT_PACKAGE, metadataKey);
        // case 1: No DPC present, no feature flag present -> not supported
        // case 2: DPC present, and we fetched the metadata, check if it has supported value
        return metaDataValue != Integer.MIN_VALUE && metaDataValue == supportedValue;
    }


    public boolean setDeviceOrientation(final String state, final Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.setDeviceOrientation(state);
            callback.onResponse(status);
        }, callback);
        return false;
    }

    public void updateAppConfigurations(String appRestrictions, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            // Android versions below 21 are rejected only after binding and the activation check.
            if (Build.VERSION.SDK_INT < 21) {
                callback.onFailure(new InvalidAndroidSdkException());
                return;
            }
            boolean status = esperSdkService.updateAppConfigurations(appRestrictions);
            callback.onResponse(status);
        }, callback);
    }

    public void setSystemSetting(String name, String value, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.setSystemSetting(name, value);
            callback.onResponse(status);
        }, callback);
    }

    public void setGlobalSetting(String name, String value, Callback<Boolean> callback) {
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.setGlobalSetting(name, value);
            callback.onResponse(status);
        }, callback);
    }


    public void configNoNetworkFallback(String settings, Callback<Boolean> callback){
        executeAfterServiceConnected(() -> {
            boolean status = esperSdkService.configNoNetworkFallback(settings);
            callback.onResponse(status);
        }, callback);
    }

    public void getEsperRemovableStorageCachePath(Callback<String> callback) {
        executeAfterServiceConnected(() -> {
            // Only Android API 21 through 29 are served, and other versions fail after binding. A
            // null or empty path is reported as PathNotFoundException.
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 30) {
                String cachePath = esperSdkService.getEsperRemovableStorageCachePath();
                if (TextUtils.isEmpty(cachePath)) {
                    callback.onFailure(new PathNotFoundException());
                } else {
                    callback.onResponse(cachePath);
                }
            } else {
                callback.onFailure(new InvalidAndroidSdkException());
            }
        }, callback);
    }

    /**
     * Backup the specified package code and data.
     *
     * @param packageName The package name of the app to backup.
     * @param callback The callback with success or failure response.
     */
    public void backupPackage(String packageName, Callback<Boolean> callback) {
        executeEeaApi(() -> {
            boolean result = BackupManager.getInstance(context).takeBackup(packageName);
            callback.onResponse(result);
        }, callback);
    }

    public void getBackedUpPackagesList(Callback<List<String>> callback) {
        executeEeaApi(() -> {
            List<String> result = BackupManager.getInstance(context).getBackupList();
            callback.onResponse(result);
        }, callback);
    }

    public void getPackageBackupsList(String packageName, Callback<List<BackupFileInfo>> callback) {
        executeEeaApi(() -> {
            List<BackupFileInfo> result = BackupManager.getInstance(context).getBackupFileInfo(packageName);
            callback.onResponse(result);
        }, callback);
    }

    public void restorePackageBackup(String pkgName, String backupFileName, Callback<Boolean> callback) {
        executeEeaApi(() -> {
            boolean result = BackupManager.getInstance(context).restoreBackup(pkgName, backupFileName);
            callback.onResponse(result);
        }, callback);
    }

    public void deletePackageBackup(String pkgName, String backupFileName, Callback<Boolean> callback) {
        executeEeaApi(() -> {
            boolean result = BackupManager.getInstance(context).deleteBackup(pkgName, backupFileName);
            callback.onResponse(result);
        }, callback);
    }

    public void enableCustomBootAnimation(String path, Callback<Boolean> callback) {
        executeEeaApi(() -> {
            boolean result = BrandingManager.getInstance(context).setCustomBootAnim(path);
            callback.onResponse(result);
        }, callback);
    }

    public void restoreDefaultBootAnimation(Callback<Boolean> callback) {
        executeEeaApi(() -> {
            BrandingManager.getInstance(context).disableCustomBootAnim();
            callback.onResponse(true);
        }, callback);
    }

    public void disableNavigationBarButton(int buttonType, Callback<Boolean> callback) {
        executeEeaApi(() -> {
            NavigationBarManager.getInstance(context).disable(buttonType);
            callback.onResponse(true);
        }, callback);

    }

    /**
     * The EEA check runs on the caller's thread before any binding, so a non-EEA rejection reaches
     * the callback synchronously.
     */
    private <T> void executeEeaApi(final Runnable runnable, final Callback<T> callback) {
        if (!EeaUtils.INSTANCE.isEeaDevice()) {
            callback.onFailure(new UnsupportedDeviceException("non-eea device"));
            return;
        }
        // runnable::run adapts the Runnable to the connection callback, so activation is still
        // checked for these calls.
        executeAfterServiceConnected(runnable::run, callback);
    }

    /**
     * Double-checked creation: only the first call's context is kept, and later contexts are
     * ignored. The service fields are static and shared.
     */
    public static EsperDeviceSDK getInstance(Context context) {
        if (esperDeviceSDKInstance == null) {
            synchronized (EsperDeviceSDK.class) {
                if (esperDeviceSDKInstance == null)
                    esperDeviceSDKInstance = new EsperDeviceSDK(context);
            }
        }
        return esperDeviceSDKInstance;
    }

    /**
     * Blocks the calling worker thread until a live binding exists. A live binding returns true at
     * once. If the last bindService call returned false, it returns false without retrying.
     * Otherwise it rebinds and waits on LOCK until onServiceConnected calls notifyAll, or for at
     * most SERVICE_BIND_TIMEOUT (10 000 ms = 10 s). The result is whether the service reference is
     * set when the wait ends, so a timeout or an early wakeup before connection yields false.
     */
    private boolean synchronizedSdkSetup() {
        synchronized (LOCK) {
            if (!isBindingUnavailable()) {
                return true;
            }
            if (!esperSdkPresent) {
                return false;
            }
            bindSDKService();
            try {
                LOCK.wait(SERVICE_BIND_TIMEOUT);
                return esperSdkService != null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return esperSdkService != null;
            }
        }
    }

    /**
     * pingBinder makes a call into the service's process, so every check costs one round trip.
     */
    private boolean isBindingUnavailable() {
        // The binding is usable only while the service binder is alive and responding.
        if (esperSdkService == null || rawBinder == null) {
            return true;
        } else if (rawBinder.isBinderAlive() && rawBinder.pingBinder()) {
            return false;
        }
        return true;
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound. That is
     * ignored, so dispose can be called more than once.
     */
    public void dispose() {
        try {
            this.context.unbindService(sdkSC);
        } catch (IllegalArgumentException ignored) {
            // The service already unbound
        }
    }

    public interface Callback<T> {
        void onResponse(T result);
        void onFailure(Throwable t);
    }
}
