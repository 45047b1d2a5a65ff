/*
 * Opens a checked-in reservation's key from its details screen and drives the key screen against
 * the lock vendor endpoints installed on the test server. setUp grants location permission and
 * turns on Bluetooth and location, so scanning can start unless a test turns one off. openKey
 * imports reservation C-101 in room 101, waits for the SDK to hold its key, taps the key button
 * and builds DigitalKeyActivity from the intent that was started. screen finds the innermost
 * fragment on show, and awaitScreen polls for it. Tests move simulated readers into and out of
 * range and advance time with pass.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static com.tornelia.icedroidplus.core.mobilekey.IdAndKeySupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyErrorFragment;
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyOpeningFragment;
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeySuccessFragment;
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleMessageFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.KeyServer;
import standin.LockVendorServer;
import standin.locks.LockVendors;

/**
 * The key of a checked-in reservation opened from its reservation screen; the key screen: the phone
 * made ready for BLE, then scanning with the key against the lock stand-ins (a door opens only when its reader
 * is in range), its countdown and timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalKeyTest {

    private MobileKeyFlowSupport flow;
    private ActivityController<DigitalKeyActivity> key;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
        // Adds the lock vendor endpoints to the same server the flow uses, linked to its key
        // server.
        LockVendorServer.install(flow.f.server, flow.f.kcs);
        shadowOf(flow.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) flow.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @After
    public void stop() {
        // key is null when a test failed before openKey built the activity.
        if (key != null) key.pause().stop().destroy();
        flow.stop();
    }

    /** The guest's checked-in reservation in room 101 (an ASSA ABLOY lock), its key made; "Open my key" tapped. */
    private DigitalKeyActivity openKey() throws Exception {
        KeyServer.Reservation r = flow.f.importedReservation("C-101");
        r.room = flow.f.hotel.addRoom("101", "assa_abloy_lock");
        r.state = "checked_in";
        flow.startSignedIn();
        // Waits until the SDK has a key for this reservation, so the details screen can offer
        // "Open my key".
        IdAndKeySupport.await(flow.app.getIceAllatroGlue().getSdk().flatMap(sdk -> sdk.getDigitalKey(r.id)));
        IdAndKeySupport.openDetails(flow);
        MobileKeyFlowSupport.await("the key button", () -> "Open my key".equals(flow.text(R.id.actionBtn).toString()));
        flow.click(R.id.actionBtn);
        // The tap only records the started intent, so the test builds the key activity from that
        // intent itself.
        Intent intent = shadowOf(flow.controller.get()).getNextStartedActivity();
        key = Robolectric.buildActivity(DigitalKeyActivity.class, intent).setup();
        return key.get();
    }

    private static Fragment shown(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            // Only fragments whose view is actually shown count. A child that is on show wins over
            // its parent. A plain Fragment with no child on show is skipped, so the loop moves on
            // to its siblings, and null means nothing is on show.
            if (f.isVisible() && f.getView() != null && f.getView().isShown()) {
                Fragment inner = shown(f.getChildFragmentManager());
                if (inner != null || f.getClass() != Fragment.class) return inner != null ? inner : f;
            }
        }
        return null;
    }

    private Fragment screen() {
        return shown(key.get().getSupportFragmentManager());
    }

    private void awaitScreen(Class<?> type, BooleanSupplier also) {
        MobileKeyFlowSupport.await(type.getSimpleName(), () -> type.isInstance(screen()) && also.getAsBoolean());
    }

    /** The opening screen once the key is loaded (scanning and its countdown running). */
    private void awaitScanning() {
        // The loading progress going away marks the key as loaded, and from then on scanning and
        // its countdown run.
        awaitScreen(DigitalKeyOpeningFragment.class, () -> key.get().findViewById(R.id.keyLoadingProgress).getVisibility() == View.GONE);
    }

    @Test
    public void theKeyOpensItsDoorWhenTheReaderComesInRange() throws Exception {
        DigitalKeyActivity activity = openKey();
        assertTrue(activity.isAssaAbloy());
        awaitScanning();
        assertEquals("Room 101", ((TextView) activity.findViewById(R.id.lockName)).getText().toString());
        pass(Duration.ofMillis(5500));
        String remaining = ((TextView) activity.findViewById(R.id.timeRemaining)).getText().toString();
        // 5.5 seconds after scanning starts, the countdown must read 24, 25 or 26. This allows for
        // the time between loading and the first tick.
        assertTrue(remaining, remaining.matches("Time remaining: 2[4-6]"));

        LockVendors.putInRange("assa_abloy_lock", "101");
        awaitScreen(DigitalKeySuccessFragment.class, () -> true);
        assertFalse(activity.isFinishing());
        // the guest leaves the screen and comes back: the success screen still closes
        key.pause().resume();
        pass(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noReaderInRangeGivesTheTimeoutScreenAndScanningAgainOpensTheDoor() throws Exception {
        DigitalKeyActivity activity = openKey();
        awaitScanning();
        // Letting 31 seconds pass with no reader in range uses up the countdown and brings up the
        // paused screen.
        pass(Duration.ofSeconds(31));
        awaitScreen(MobileKeyInfoScreen.class, () -> true);
        assertEquals("Scanning paused", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        LockVendors.putInRange("assa_abloy_lock", "101");
        // The action button starts scanning again, and this time the reader is in range.
        activity.findViewById(R.id.button_action).performClick();
        awaitScreen(DigitalKeySuccessFragment.class, () -> true);
    }

    @Test
    public void anotherDoorInRangeShowsTheErrorScreenAndScanningGoesOn() throws Exception {
        openKey();
        awaitScanning();
        // A reader for room 102 is a door the key does not open, so the error screen appears.
        LockVendors.putInRange("assa_abloy_lock", "102");
        awaitScreen(DigitalKeyErrorFragment.class, () -> true);
        LockVendors.takeOutOfRange("assa_abloy_lock", "102");
        // Once the wrong reader is gone, the error screen gives way to scanning again after three
        // seconds.
        pass(Duration.ofSeconds(3));
        awaitScreen(DigitalKeyOpeningFragment.class, () -> true);
        LockVendors.putInRange("assa_abloy_lock", "101");
        awaitScreen(DigitalKeySuccessFragment.class, () -> true);
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalSaysSoWithAButtonThatAsksAgain() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DigitalKeyActivity activity = openKey();
        MobileKeyFlowSupport.await("the Bluetooth request", () -> {
            // Polls until the activity asks to turn Bluetooth on, because the request is made only
            // after the key screen has checked the adapter.
            Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).peekNextStartedActivityForResult().intent;
            return next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction());
        });
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Refusing the request shows the "Bluetooth is off" message screen instead of scanning.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        awaitScreen(BleMessageFragment.class, () -> true);
        assertEquals("Bluetooth is off", ((TextView) activity.findViewById(R.id.bleMessageTitle)).getText().toString());

        activity.findViewById(R.id.bleMessageButton).performClick();
        // The message screen's button makes the same request again.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
