/*
 * Exercises key activation from a checked-in reservation's details. It covers three cases: a key
 * issued followed by the lock-scanning screen, a stay checked out after the details opened that
 * gets no key, and a room with a position and radius that first asks for location access and then
 * refuses the key away from the hotel. setUp gives every test one imported checked-in reservation
 * in room 204 with a lock type and no position, and a test adds a position before opening the
 * details when it needs the location check.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.tornelia.icedroidplus.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.KeyServer;
import standin.LockVendorServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class KeyActivationTest {

    private MobileKeyFlowSupport flow;
    private KeyServer.Reservation reservation;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
        // Installed on the same servers the flow talks to, before any screen opens.
        LockVendorServer.install(flow.f.server, flow.f.kcs);
        reservation = flow.f.importedReservation("HB-700");
        reservation.state = "checked_in";
        reservation.room = flow.f.hotel.addRoom("204", "openkey_lock");
        reservation.room.latitude = null; // a room with no place given: no location check
        reservation.room.longitude = null;
    }

    @After
    public void stop() {
        flow.stop();
    }

    @Test
    public void activateKeyGetsTheKeyAndOpensTheLockScanning() throws Exception {
        MobileKeyFlowActivity activity = flow.openOnlyReservation();
        // Checked in with a room, the details offer activation on the action button.
        assertEquals("Activate key", flow.text(R.id.actionBtn).toString());

        flow.click(R.id.actionBtn);

        // Activation runs off the main thread, so the test polls until the info screen replaces
        // the details.
        MobileKeyFlowSupport.await("the key's success screen", () -> flow.top() instanceof MobileKeyInfoScreen);
        assertEquals("Your key is ready", flow.text(R.id.title).toString());
        // Takes the first stored key; iterator().next() throws if no key was issued, which fails
        // the test at this point.
        KeyServer.Key key = flow.f.kcs.keys.values().iterator().next();
        assertEquals(reservation, key.reservation);
        assertEquals("active", key.status);

        flow.click(R.id.button_action);
        // The scanning screen can start after the click returns, so the test waits with peek,
        // which consumes nothing, and then takes the intent with getNextStartedActivity.
        MobileKeyFlowSupport.await("the lock scanning", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent scanning = shadowOf(activity).getNextStartedActivity();
        assertEquals(DigitalKeyActivity.class.getName(), scanning.getComponent().getClassName());
        // The reservation id reaches the scanning screen as the extra_reservation_id extra.
        assertEquals(reservation.id, scanning.getStringExtra("extra_reservation_id"));
    }

    @Test
    public void aStayCheckedOutMeanwhileGetsNoKey() throws Exception {
        flow.openOnlyReservation();
        reservation.state = "checked_out"; // the front desk checked the guest out

        // The details were shown while the stay was checked in, so the action button is still
        // enabled, and only the activation meets the new state.
        flow.click(R.id.actionBtn);

        // The notice and the refreshed status both arrive asynchronously; shows() needs an exact
        // match in a shown text view of this activity's window.
        MobileKeyFlowSupport.await("the checked-out notice", () -> flow.shows("This reservation is checked out"));
        MobileKeyFlowSupport.await("the checked-out stay", () -> "Checked out".equals(flow.text(R.id.reservationStatusView).toString()));
        assertTrue(flow.f.kcs.keys.isEmpty());
    }

    @Test
    public void geofencedKeyAsksForLocationFirstAndIsRefusedAwayFromTheHotel() throws Exception {
        // Position and radius are set before the details open, so activation needs the device's
        // location first.
        reservation.room.latitude = 40.7128;
        reservation.room.longitude = -74.006;
        reservation.room.radiusM = 300f;
        MobileKeyFlowActivity activity = flow.openOnlyReservation();

        flow.click(R.id.actionBtn);
        // Taken from the activities started for result, so its intent can later be answered with
        // receiveResult.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RequestLocationAccessActivity.class.getName(), ask.getComponent().getClassName());

        // the location screen asks for both permissions; the guest grants them and location is on
        ActivityController<RequestLocationAccessActivity> access = Robolectric.buildActivity(RequestLocationAccessActivity.class, ask).setup();
        // idle runs what the screen posted on creation before its title is read.
        MobileKeyFlowSupport.idle();
        assertEquals("Location needed", ((android.widget.TextView) access.get().findViewById(R.id.title)).getText().toString());
        // Tapping the action requests permissions; Robolectric records the request instead of
        // showing a dialog.
        access.get().findViewById(R.id.button_action).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(access.get()).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Permissions are granted and location is switched on before the callback runs, so any
        // check the screen makes inside the callback sees them.
        shadowOf(flow.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) flow.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Called by hand because Robolectric delivers no answer to the request; the two grant
        // results pair in order with the two requested permissions.
        access.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both permissions granted and location on, the screen closes with RESULT_OK.
        assertTrue(access.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(access.get()).getResultCode());

        // back on the details the activation goes on; the device gives no fix at the hotel
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        // Once the screen's RESULT_OK has been handed back, activation continues and ends on the
        // info screen.
        MobileKeyFlowSupport.await("the outside-the-hotel screen", () -> flow.top() instanceof MobileKeyInfoScreen);
        assertEquals("You are not at the hotel", flow.text(R.id.title).toString());
        // The refusal comes before any key is issued.
        assertTrue(flow.f.kcs.keys.isEmpty());
    }
}
