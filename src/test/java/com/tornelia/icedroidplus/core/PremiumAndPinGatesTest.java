/*
 * Checks the two menu gates on the home screen, the premium paywall and the PIN dialog, by opening
 * them through LaunchSupport against a local server. That server also answers guest-services and
 * property calls. The server and its property handle are static and shared by both tests, so the
 * paywall test relies on the guest having no premium when it starts. It sets a premium expiry only
 * for its second half and clears it again at the end.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.idle;
import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.GuestServicesServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The menu gates as the home screen's menus open them (from the launcher): the premium paywall, which opens its menu
 * once the property server gives the guest premium, and the wake-up call's PIN (the right PIN: MenuAndProfileScreensTest's wake-up call).
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndPinGatesTest {

    /**
     * Started once in startServer for the whole class and stopped in stopServer, so call records
     * in it build up across tests.
     */
    private static StandInServer server;
    /**
     * Kept so a test can change the guest's premium expiry on the server between two refreshes of
     * the same dialog.
     */
    private static PropertyServer property;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        property = PropertyServer.install(server);
        GuestServicesServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void paywallOpensThePremiumMenuOnlyOnceTheServerGivesPremium() throws Exception {
        PayWallDialogFragment payWall = LaunchSupport.openTo(server, "Harbour Cruise", PayWallDialogFragment.class);
        View refresh = payWall.requireView().findViewById(R.id.paywalldialog_refresh);

        // without premium from the server the wall stays shut
        int logins = server.callsTo(".*getGuestUserInfo").size();
        // The count taken just before the click lets the wait below tell that this refresh has
        // reached the server, rather than an earlier login.
        refresh.performClick();
        waitFor(() -> server.callsTo(".*getGuestUserInfo").size() > logins);
        // The server call alone does not show the outcome, so the test waits a fixed time and then
        // drains pending work. Only after that can the asserts show that the wall stayed and no
        // activity was started.
        Thread.sleep(1100);
        idle();
        assertTrue(payWall.isAdded());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the front desk adds premium to the stay: the cruise's page opens
        property.setPremiumExpireTime("5001", System.currentTimeMillis() + 3_600_000L);
        // The expiry set above is one hour ahead (3_600_000 ms), so this same refresh now finds
        // premium and the wall dismisses itself.
        refresh.performClick();
        waitFor(() -> !payWall.isAdded());
        // The started activity's data is the server's base URL plus /pages/cruise.html, which is
        // the gated menu's own page.
        assertEquals(server.baseUrl() + "/pages/cruise.html", shadowOf(app).getNextStartedActivity().getDataString());
        // Clearing the expiry to 0 keeps later tests on this shared server from seeing a guest
        // with premium.
        property.setPremiumExpireTime("5001", 0);
    }

    @Test
    public void wrongPinKeepsTheMenuShut() throws Exception {
        // The path opens the wake-up call menu, types 1234 into the PIN field and presses submit,
        // and returns the PIN dialog that is still showing afterwards.
        PinDialogFragment pin = LaunchSupport.openTo(server, "Wake-up Call > pindialog_pin=1234 > pindialog_submit", PinDialogFragment.class);
        // A rejected PIN shows the error view and empties the field, so the next try starts blank.
        assertEquals(View.VISIBLE, pin.requireView().findViewById(R.id.pindialog_error).getVisibility());
        assertEquals("", ((EditText) pin.requireView().findViewById(R.id.pindialog_pin)).getText().toString());
        assertTrue(pin.isAdded());
        // No RequestDialogFragment in the activity's fragment manager is how this test tells that
        // the menu stayed shut.
        assertNull(StoreTestSupport.find(pin.requireActivity().getSupportFragmentManager(), RequestDialogFragment.class));
    }
}
