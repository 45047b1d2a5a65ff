/*
 * Checks that the reconnect action resolves, through the package manager, to an exported
 * BluetoothReconnectDialogActivity. It then drives that activity with Robolectric: the default
 * adapter is enabled before each request and must be disabled afterwards, first on creation and
 * again when a second request reaches the running instance through newIntent.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.tornelia.icedroidplus.core.activities.BluetoothReconnectDialogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device-owner agent asks for a dock reconnect with its action (no component): the app's screen for it
 * takes the request, turns Bluetooth off (the dock manager turns it on again once it is off) and closes; a request
 * while it is still up reconnects again. (The session's own request: InRoomDeviceTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DockReconnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAgentsReconnectRequestTurnsBluetoothOffEachTime() {
        // The default category is added because implicit activity starts only match filters that
        // declare it, so resolution here mirrors a real start.
        Intent request = new Intent("com.allatro.android.dpc.action.FORCE_BLUETOOTH_RECONNECT").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo target = app.getPackageManager().resolveActivity(request, 0);
        assertEquals(BluetoothReconnectDialogActivity.class.getName(), target.activityInfo.name);
        assertTrue(target.activityInfo.exported);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        ActivityController<BluetoothReconnectDialogActivity> screen = Robolectric.buildActivity(
                BluetoothReconnectDialogActivity.class, request.setClassName(app, target.activityInfo.name)).setup();
        // The screen finishes during setup, right after handling the request.
        assertTrue(screen.get().isFinishing());
        assertFalse(adapter.isEnabled());

        // Bluetooth is enabled again, so the next assertion can only pass if the second request
        // turns it off again.
        adapter.enable();
        screen.newIntent(request);
        assertFalse(adapter.isEnabled());
    }
}
