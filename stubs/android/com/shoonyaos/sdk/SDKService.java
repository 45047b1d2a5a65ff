// Stand-in for the Esper device agent's SDK service (com.shoonyaos.sdk.SDKService, the binder interface of
// the Esper agent app io.shoonya.shoonyadpc, which is not available here). The interface holds the calls
// EsperDeviceSDK makes; its Stub is the agent itself, a local binder that refuses every activation token
// and, never activated, refuses every privileged call. A start or test that wants the agent present binds
// a new Stub() for the agent's service component and declares the agent's API level as its meta-data.
package com.shoonyaos.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface SDKService extends IInterface {

    boolean isActivated() throws RemoteException;

    boolean activate(String key) throws RemoteException;

    String getEsperDeviceId() throws RemoteException;

    String getSerialNo() throws RemoteException;

    String getImei1() throws RemoteException;

    String getImei2() throws RemoteException;

    void startDockService() throws RemoteException;

    void showDock() throws RemoteException;

    void stopDockService() throws RemoteException;

    void clearAppData(List<String> packages, List<String> failedPackages) throws RemoteException;

    void setAppOpMode(String packageName, int mode, boolean allow) throws RemoteException;

    String setAppOpMode2(String packageName, int mode, boolean allow) throws RemoteException;

    String getSetAppOpModeStatus(String requestId) throws RemoteException;

    String enableWifiTethering(String ssid, String security, boolean enable) throws RemoteException;

    String getDeviceSettings() throws RemoteException;

    boolean enableMobileData(boolean enable) throws RemoteException;

    boolean setBrightness(int value) throws RemoteException;

    boolean reboot() throws RemoteException;

    void unlockDevice() throws RemoteException;

    int addNewApnConfig(String json) throws RemoteException;

    int updateUpdateApnConfig(String id, String values) throws RemoteException;

    int removeApnConfig(String id) throws RemoteException;

    int setDefaultApn(String id) throws RemoteException;

    boolean allowPowerOff(boolean allow) throws RemoteException;

    boolean changeAppState(String packageName, String state) throws RemoteException;

    boolean setDeviceOrientation(String state) throws RemoteException;

    boolean updateAppConfigurations(String appRestrictions) throws RemoteException;

    boolean setSystemSetting(String name, String value) throws RemoteException;

    boolean setGlobalSetting(String name, String value) throws RemoteException;

    boolean configNoNetworkFallback(String settings) throws RemoteException;

    String getEsperRemovableStorageCachePath() throws RemoteException;

    class Stub extends Binder implements SDKService {
        private static final String DESCRIPTOR = "com.shoonyaos.sdk.SDKService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The agent when the binder is the local stand-in; null for any other binder. */
        public static SDKService asInterface(IBinder binder) {
            // A binder from another process gives null in this stub, unlike an AIDL-generated
            // Stub, which wraps a remote binder in a proxy that forwards calls through transact.
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof SDKService ? (SDKService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean isActivated() {
            return false;
        }

        /** No token activates this agent. */
        @Override
        public boolean activate(String key) {
            return false;
        }

        private static RemoteException refused() {
            return new RemoteException("Esper SDK is not activated");
        }

        @Override public String getEsperDeviceId() throws RemoteException { throw refused(); }
        @Override public String getSerialNo() throws RemoteException { throw refused(); }
        @Override public String getImei1() throws RemoteException { throw refused(); }
        @Override public String getImei2() throws RemoteException { throw refused(); }
        @Override public void startDockService() throws RemoteException { throw refused(); }
        @Override public void showDock() throws RemoteException { throw refused(); }
        @Override public void stopDockService() throws RemoteException { throw refused(); }
        @Override public void clearAppData(List<String> packages, List<String> failedPackages) throws RemoteException { throw refused(); }
        @Override public void setAppOpMode(String packageName, int mode, boolean allow) throws RemoteException { throw refused(); }
        @Override public String setAppOpMode2(String packageName, int mode, boolean allow) throws RemoteException { throw refused(); }
        @Override public String getSetAppOpModeStatus(String requestId) throws RemoteException { throw refused(); }
        @Override public String enableWifiTethering(String ssid, String security, boolean enable) throws RemoteException { throw refused(); }
        @Override public String getDeviceSettings() throws RemoteException { throw refused(); }
        @Override public boolean enableMobileData(boolean enable) throws RemoteException { throw refused(); }
        @Override public boolean setBrightness(int value) throws RemoteException { throw refused(); }
        @Override public boolean reboot() throws RemoteException { throw refused(); }
        @Override public void unlockDevice() throws RemoteException { throw refused(); }
        @Override public int addNewApnConfig(String json) throws RemoteException { throw refused(); }
        @Override public int updateUpdateApnConfig(String id, String values) throws RemoteException { throw refused(); }
        @Override public int removeApnConfig(String id) throws RemoteException { throw refused(); }
        @Override public int setDefaultApn(String id) throws RemoteException { throw refused(); }
        @Override public boolean allowPowerOff(boolean allow) throws RemoteException { throw refused(); }
        @Override public boolean changeAppState(String packageName, String state) throws RemoteException { throw refused(); }
        @Override public boolean setDeviceOrientation(String state) throws RemoteException { throw refused(); }
        @Override public boolean updateAppConfigurations(String appRestrictions) throws RemoteException { throw refused(); }
        @Override public boolean setSystemSetting(String name, String value) throws RemoteException { throw refused(); }
        @Override public boolean setGlobalSetting(String name, String value) throws RemoteException { throw refused(); }
        @Override public boolean configNoNetworkFallback(String settings) throws RemoteException { throw refused(); }
        @Override public String getEsperRemovableStorageCachePath() throws RemoteException { throw refused(); }
    }
}
