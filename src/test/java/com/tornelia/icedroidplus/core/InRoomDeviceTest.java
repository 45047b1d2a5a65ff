/*
 * Exercises Session's in-room hooks through InRoomSession, which the factory installed before each
 * test makes Session.getInstance build. One test chooses the device SDK wrapper when the Esper
 * agent refuses activation, one wipes shared storage through ExternalStorageUserDataCleaner, and
 * one forces the dock's Bluetooth reconnect. Before each test the settings are loaded with an
 * esper_sdk_token. The agent package, its service binding, the media provider and the Bluetooth
 * adapter are all set up through Robolectric shadows, so the app code runs as on a device.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import com.shoonyaos.sdk.SDKService;
import com.tornelia.icedroidplus.core.activities.BluetoothReconnectDialogActivity;
import com.tornelia.icedroidplus.core.global.utility.device.DeviceSdkWrapper;
import com.tornelia.icedroidplus.core.global.utility.device.ExternalStorageUserDataCleaner;
import com.tornelia.icedroidplus.core.global.utility.device.NoOpDeviceSdkWrapper;
import com.tornelia.icedroidplus.core.utility.Session;
import io.reactivex.schedulers.Schedulers;
import io.esper.devicesdk.EsperDeviceSDK;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import standin.StandInServer;

/**
 * Wiping the previous guest's data on an in-room device (the Esper activation it asks for), the forced dock
 * reconnect: both through the in-room session hooks (a Session subclass installed with Session.setSessionFactory, as an
 * in-room build does).
 */
@RunWith(RobolectricTestRunner.class)
public class InRoomDeviceTest {

    private static StandInServer server;
    private Application app;

    /** The in-room session: uses the protected device hooks. */
    public static class InRoomSession extends Session {
        /** Runs the main looper (agent connection, its callbacks) until the wrapper is chosen. */
        DeviceSdkWrapper deviceWrapper(Context context) throws InterruptedException {
            // The trampoline scheduler runs the subscription on this thread, but the agent binding
            // and its callbacks are posted to the main looper. The looper is therefore idled for
            // up to 1000 rounds of 5 ms. Returns null if no wrapper is chosen in that time.
            AtomicReference<DeviceSdkWrapper> chosen = new AtomicReference<>();
            initDeviceSdkWrapper(context, Schedulers.trampoline()).subscribe(chosen::set);
            for (int i = 0; i < 1000 && chosen.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return chosen.get();
        }

        void dockReconnect(Context context) {
            // Exposes the protected hook to the test.
            forceDockReconnect(context);
        }
    }

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void inRoomSession() {
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.loadSettings(app, server, "\"esper_sdk_token\":\"esper-activation-token\"");
        // The casts to InRoomSession in the tests depend on this factory being installed before
        // Session.getInstance is first called in the test.
        Session.setSessionFactory(InRoomSession::new);
    }

    @Test
    public void esperAgentRefusesActivationSoTheNoOpWrapperIsUsed() throws Exception {
        // the Esper SDK keeps its instance and binding in static fields: start unbound
        for (String name : new String[]{"esperDeviceSDKInstance", "esperSdkService", "rawBinder"}) {
            // The named fields are set to null through reflection, with setAccessible so
            // non-public fields can be written.
            Field field = EsperDeviceSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The component the SDK binds to; the same name is used for the installed package and the
        // service binding.
        ComponentName agent = new ComponentName("io.shoonya.shoonyadpc", "com.shoonyaos.shoonyadpc.services.EsperSDKService");
        PackageInfo info = new PackageInfo();
        info.packageName = agent.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = agent.getPackageName();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("device-sdk-api-level", 7);
        // Installing the package lets the SDK find the agent and read its declared API level from
        // the metadata.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Binding to this component hands back a bare SDKService.Stub, the agent that refuses
        // activation in this test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(agent), agent,
                new SDKService.Stub());
        DeviceSdkWrapper wrapper = ((InRoomSession) Session.getInstance()).deviceWrapper(app);
        // assertSame checks identity with the singleton, not equality.
        assertSame(NoOpDeviceSdkWrapper.INSTANCE, wrapper);
    }

    /** The device's media index: remembers which collections were emptied. */
    public static class MediaIndex extends ContentProvider {
        final List<String> emptied = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * The other operations are not used by the cleaner's path here and return nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            emptied.add(uri.getPathSegments().get(1));
            return 0;
        }
    }

    @Test
    public void sharedStorageIsWipedButItsStandardFoldersStay() throws Exception {
        MediaIndex media = new MediaIndex();
        // Registered under the "media" authority, so deletes the cleaner sends there reach this
        // instance.
        ShadowContentResolver.registerProviderInternal("media", media);
        File root = Environment.getExternalStorageDirectory();
        File pictures = new File(root, Environment.DIRECTORY_PICTURES);
        File other = new File(root, "GuestNotes");
        File android = new File(root, "Android/data");
        // The pictures folder may already exist, where mkdirs returns false, hence the isDirectory
        // check first.
        assertTrue((pictures.isDirectory() || pictures.mkdirs()) && other.mkdirs() && android.mkdirs());
        assertTrue(new File(pictures, "beach.jpg").createNewFile() && new File(other, "note.txt").createNewFile()
                && new File(root, "loose.txt").createNewFile());
        new ExternalStorageUserDataCleaner().cleanUpExternalStorage(app);
        // The media collections are emptied in exactly this order.
        assertEquals(Arrays.asList("images", "audio", "video"), media.emptied);
        // The standard folder is kept but emptied, the other folder and the loose file are
        // deleted, and Android/data is left in place.
        assertTrue(pictures.isDirectory());
        assertEquals(0, pictures.list().length);
        assertFalse(other.exists());
        assertFalse(new File(root, "loose.txt").exists());
        assertTrue(android.isDirectory());
    }

    @Test
    public void dockReconnectTurnsBluetoothOffAndOnAgain() {
        ((InRoomSession) Session.getInstance()).dockReconnect(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.allatro.android.dpc.action.FORCE_BLUETOOTH_RECONNECT", started.getAction());
        assertEquals(BluetoothReconnectDialogActivity.class.getName(), started.getComponent().getClassName());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on first, so the dialog activity has something to turn off.
        adapter.enable();
        BluetoothReconnectDialogActivity activity = Robolectric.buildActivity(BluetoothReconnectDialogActivity.class, started)
                .setup().get();
        // The activity does its work during setup and finishes at once.
        assertTrue(activity.isFinishing());
        assertFalse(adapter.isEnabled());
        // the system reports Bluetooth off: the dock manager turns it on again
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Receivers registered on the main thread run only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the adapter back on is the dock manager's answer to the off-state broadcast.
        assertTrue(adapter.isEnabled());
    }
}
