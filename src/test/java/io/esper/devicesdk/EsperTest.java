/*
 * Robolectric tests that call EsperDeviceSDK through its public methods and callbacks, without a
 * real device agent. installAgent registers the agent package with its meta-data and binds the
 * AGENT component to an SDKService.Stub, or a test marks AGENT unbindable. Outcome receives each
 * callback and pumps the main looper until a result or failure arrives. Because the SDK keeps its
 * singleton and binding in static fields, setUp nulls them first, so every test binds again from
 * scratch. Calls are checked for refusal while the SDK is inactive, for a missing agent, and for
 * EEA-only backups on non-EEA and EEA devices.
 */
package io.esper.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.shoonyaos.sdk.SDKService;

import esper.backup.BackupFileInfo;
import esper.backup.IBackupManager;
import io.esper.devicesdk.exceptions.EsperSDKNotFoundException;
import io.esper.devicesdk.exceptions.InactiveSDKException;
import io.esper.devicesdk.exceptions.UnsupportedDeviceException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Device management, EEA-only calls: the Esper SDK as the app's device wrapper calls it, against the
 * agent stand-in, which refuses every activation token (the refused activation: InRoomDeviceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EsperTest {

    /**
     * The package and service the SDK binds to; both installAgent and the unbindable test key on
     * this component.
     */
    private static final ComponentName AGENT = new ComponentName("io.shoonya.shoonyadpc",
            "com.shoonyaos.shoonyadpc.services.EsperSDKService");

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the SDK keeps its instance and binding in static fields: start each test unbound
        for (String name : new String[]{"esperDeviceSDKInstance", "esperSdkService", "rawBinder"}) {
            // getDeclaredField throws NoSuchFieldException if the SDK renames one of these fields,
            // which fails every test in setUp.
            Field field = EsperDeviceSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so the receiver passed to set is null.
            field.set(null, null);
        }
    }

    /** The agent app is installed, declares device SDK API level 7 and serves the stand-in agent. */
    private void installAgent() {
        PackageInfo info = new PackageInfo();
        info.packageName = AGENT.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AGENT.getPackageName();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("device-sdk-api-level", 7);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Robolectric answers a bindService call for an intent naming AGENT by connecting it to
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(AGENT), AGENT,
                new SDKService.Stub());
    }

    /** Records the callback's outcome: the result, or the failure. */
    private static class Outcome<T> implements EsperDeviceSDK.Callback<T> {
        /**
         * Stays null until a callback runs, so await can tell that an outcome has arrived.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onResponse(T result) {
            // A null result is stored as the string "null" so that it is not mistaken for no
            // outcome yet.
            value.set(result == null ? "null" : result);
        }

        @Override
        public void onFailure(Throwable t) {
            value.set(t);
        }

        /** Runs the main looper (service connection, posted callbacks) until the outcome is in. */
        Object await() throws InterruptedException {
            // At most 1000 rounds with 5 ms sleeps, about five seconds plus looper time. If
            // nothing arrives it returns null, and the instanceof assertions then fail.
            for (int i = 0; i < 1000 && value.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return value.get();
        }
    }

    @Test
    public void privilegedCallsAreRefusedWhileInactive() throws Exception {
        installAgent();
        Outcome<ArrayList<String>> cleared = new Outcome<>();
        EsperDeviceSDK.getInstance(app).clearAppData(new ArrayList<>(Arrays.asList("com.example.app")), cleared);
        assertTrue(cleared.await() instanceof InactiveSDKException);
    }

    @Test
    public void withoutTheAgentCallsFailWithSdkNotFound() throws Exception {
        // The agent package is not installed and binding to AGENT fails, so the SDK cannot reach
        // an agent.
        shadowOf(app).declareComponentUnbindable(AGENT);
        Outcome<Boolean> activated = new Outcome<>();
        EsperDeviceSDK.getInstance(app).isActivated(activated);
        assertTrue(activated.await() instanceof EsperSDKNotFoundException);
    }

    @Test
    public void eeaCallsNeedAnEeaDevice_andThenActivation() throws Exception {
        installAgent();
        EsperDeviceSDK sdk = EsperDeviceSDK.getInstance(app);

        Outcome<Boolean> nonEea = new Outcome<>();
        sdk.backupPackage("com.example.app", nonEea);
        // If the refusal were posted for later, value would still be null, the cast would give
        // null and the instanceof assertion would fail.
        Throwable refused = (Throwable) nonEea.value.get();   // refused on the caller's thread
        assertTrue(refused instanceof UnsupportedDeviceException);
        assertEquals("non-eea device", refused.getMessage());

        // an EEA device: the backup service is there, but it is never reached while the SDK is inactive
        ShadowServiceManager.addBinderService("esperbackup", IBackupManager.class, new IBackupManager.Stub() {
            // Every method throws, so a call that reached the service would not produce the
            // InactiveSDKException expected below.
            @Override public boolean takeBackup(String backupName) { throw new AssertionError("reached"); }
            @Override public boolean restoreBackup(String archiveName, String backupName) { throw new AssertionError(); }
            @Override public boolean deleteBackup(String backupName, String password) { throw new AssertionError(); }
            @Override public List<String> getBackupList() { throw new AssertionError(); }
            @Override public List<BackupFileInfo> getBackupFileInfo(String archiveName) { throw new AssertionError(); }
        });
        Outcome<Boolean> eea = new Outcome<>();
        sdk.backupPackage("com.example.app", eea);
        assertTrue(eea.await() instanceof InactiveSDKException);
    }
}
