/*
 * Checks IceLocationManager against Robolectric's shadow location service. Permission grants and
 * the enabled flag are set on the shadows, then the manager's answers are asserted, along with its
 * distance and location-building helpers.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import org.robolectric.RuntimeEnvironment;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device location through IceLocationManager: permission and service checks, distances. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Robolectric gives each test a fresh application, so a permission granted in one test does
     * not carry into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutPermissionNoLocationIsAskedForAndNullIsAnswered() {
        List<Location> answers = new ArrayList<>();
        // No permission is granted, so both calls answer false yet still call back once each, with
        // null.
        assertFalse(IceLocationManager.getInstance().getLocation(app, answers::add));
        assertFalse(IceLocationManager.getInstance().getLastKnownLocation(app, answers::add));
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void locationCountsAsEnabledWithOnePermissionAndTheServiceOn() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setLocationEnabled(true);
        // Only the flag differs between these two calls, so with just the coarse grant the flag
        // alone turns the answer false.
        assertTrue(IceLocationManager.getInstance().isLocationEnabledInDevice(app, false));
        assertFalse(IceLocationManager.getInstance().isLocationEnabledInDevice(app, true));
        // With the grant kept, switching the service off is enough to get false.
        shadowOf(lm).setLocationEnabled(false);
        assertFalse(IceLocationManager.getInstance().isLocationEnabledInDevice(app, false));
    }

    @Test
    public void distanceIsTheGreatCircleInKilometresByDefault() {
        // Boston Common to Times Square: about 301 km
        assertEquals(301, IceLocationManager.calculateDistance(app, 42.3551, -71.0656, 40.7580, -73.9855));
        // The result is compared as a whole number of kilometres; identical points give 0.
        assertEquals(0, IceLocationManager.calculateDistance(app, 42.3551, -71.0656, 42.3551, -71.0656));
    }

    @Test
    public void invalidCoordinatesMakeNoLocation() {
        // Latitude 91 lies beyond the ±90 range.
        assertNull(IceLocationManager.getInstance().createLocation(91, 0, 10f));
        // The point 0,0 with zero accuracy also yields null.
        assertNull(IceLocationManager.getInstance().createLocation(0, 0, 0f));
        // A valid point keeps exactly the accuracy passed in.
        assertEquals(25f, IceLocationManager.getInstance().createLocation(-33.86, 151.21, 25f).getAccuracy(), 0f);
    }
}
