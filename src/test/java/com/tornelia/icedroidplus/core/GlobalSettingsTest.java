/*
 * Tests the developer settings screen, which is reached from the home screen's hidden button
 * through LaunchSupport step strings and pin-dialog taps. Each test starts its own StandInServer
 * and PropertyServer in @Before and stops them in @After, so a setting changed in one test never
 * reaches another. The guest fields fill in after the screen asks the property server, so they are
 * polled with waitFor. Refresh and Save act on what the server holds at click time, and a refused
 * Save leaves both the screen and the cached settings URL as they were.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.LaunchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.activities.GlobalSettingsIceActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The developer settings screen, behind the home screen's hidden button and the property's passcode, with the
 * settings the start loaded over https: it verifies the guest SID at the property server and shows the guest;
 * Refresh loads the property's changed settings, Save relaunches the app with them.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {

    /**
     * These are per test, unlike the static servers in the other test classes, because the tests
     * here change property settings.
     */
    private StandInServer server;
    private PropertyServer property;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = StandInServer.start();
        property = PropertyServer.install(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads a TextView's current text by id; the cast fails if the id names another kind of view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void passcodeOpensTheSettingsWhoseRefreshAndSaveTakeTheChangedSettings() throws Exception {
        // The predicate accepts any screen, so the launch stops wherever 1357 leads; the next
        // assertion shows that this is still the home screen.
        Activity home = LaunchSupport.open(server, "MainLayout_HiddenSettings > pindialog_pin=1357 > pindialog_submit", activity -> true);
        assertTrue(home instanceof MainIceActivity);
        // tap returns the screen its step leads to, so nesting the calls types 2468 into the same
        // pin dialog and then submits it.
        Activity screen = LaunchSupport.tap(LaunchSupport.tap(home, "pindialog_pin=2468"), "pindialog_submit");
        assertTrue(screen instanceof GlobalSettingsIceActivity);
        // The guest id appears only once the screen has verified the cached SID with the property
        // server.
        waitFor(() -> text(screen, R.id.globalsettings_guestid).equals("5001"));
        assertEquals("Ada Lovelace", text(screen, R.id.globalsettings_userName));
        assertEquals("false", text(screen, R.id.globalsettings_remotedashboardenabled));

        // The setting is changed after the screen loaded its settings, so "true" can only come
        // from the refresh click.
        property.setting("dashboard", "true");
        screen.findViewById(R.id.globalsettings_remotesettingsurlrefresh).performClick();
        waitFor(() -> text(screen, R.id.globalsettings_remotedashboardenabled).equals("true"));
        screen.findViewById(R.id.globalsettings_savebutton).performClick();
        // Save finishes this screen and relaunches the app; follow then keeps going from it until
        // the dashboard appears, which shows the refreshed setting was saved.
        assertTrue(screen.isFinishing());
        // the relaunched app opens what the saved settings say: the dashboard
        LaunchSupport.follow(screen, activity -> activity instanceof DashboardIceActivity);
    }

    @Test
    public void unknownSidIsShownAsAnErrorAndAPlainHttpSettingsUrlIsRefused() throws Exception {
        Activity screen = LaunchSupport.open(server, "MainLayout_HiddenSettings > pindialog_pin=2468 > pindialog_submit",
                activity -> activity instanceof GlobalSettingsIceActivity);
        waitFor(() -> text(screen, R.id.globalsettings_guestid).equals("5001"));
        ((TextView) screen.findViewById(R.id.globalsettings_usersid)).setText("room-999");
        screen.findViewById(R.id.globalsettings_verify).performClick();
        // The dialog and the cleared guest id arrive asynchronously, so the wait is on both at
        // once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text(screen, R.id.globalsettings_guestid).isEmpty());
        assertEquals("Unknown SID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text(screen, R.id.globalsettings_userName));

        // The cached https URL is kept here, so the last assertion can show that a refused Save
        // left it untouched.
        String secure = IceCache.get(app, "remoteSettingsURL", null);
        ((TextView) screen.findViewById(R.id.globalsettings_remotesettingsurl)).setText(PropertyServer.settingsUrl(server));
        screen.findViewById(R.id.globalsettings_savebutton).performClick();
        assertEquals(app.getString(R.string.url_must_start_with_https), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(secure, IceCache.get(app, "remoteSettingsURL", null));
    }
}
