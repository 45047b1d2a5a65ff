package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.activities.GlobalSettingsIceActivity;
import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * S9: the developer settings screen, with the settings the start loaded from the property server: it verifies the
 * guest SID at the property server and shows the guest; saving relaunches the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class S9GlobalSettingsTest {

    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        CoreTestSupport.startSession(app, server);
    }

    private static String text(GlobalSettingsIceActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private GlobalSettingsIceActivity open() {
        return Robolectric.buildActivity(GlobalSettingsIceActivity.class, new Intent(app, GlobalSettingsIceActivity.class))
                .setup().get();
    }

    @Test
    public void s9VerifiesTheGuestSidShowsTheGuestAndSavingRelaunchesTheApp() throws Exception {
        GlobalSettingsIceActivity screen = open();
        assertEquals(server.baseUrl() + "/ics/", text(screen, R.id.globalsettings_remoteicsurl));
        assertEquals(server.baseUrl() + "/kcs", text(screen, R.id.globalsettings_kcsbaseurl));
        waitFor(() -> text(screen, R.id.globalsettings_guestid).equals("5001"));
        assertEquals("Ada Lovelace", text(screen, R.id.globalsettings_userName));
        assertEquals("101", text(screen, R.id.globalsettings_roomNumber));

        ((TextView) screen.findViewById(R.id.globalsettings_usersid)).setText("room-202");
        screen.findViewById(R.id.globalsettings_verify).performClick();
        waitFor(() -> text(screen, R.id.globalsettings_roomNumber).equals("202"));
        assertEquals("Alan Turing", text(screen, R.id.globalsettings_userName));

        screen.findViewById(R.id.globalsettings_savebutton).performClick();
        assertEquals("room-202", GlobalSettings.getInstance().guestSID);
        assertEquals(app.getString(R.string.remote_settings_url), IceCache.get(app, "remoteSettingsURL", null));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(IceApplication.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void s9UnknownSidIsShownAsAnErrorAndAPlainHttpSettingsUrlIsRefused() throws Exception {
        GlobalSettingsIceActivity screen = open();
        waitFor(() -> text(screen, R.id.globalsettings_guestid).equals("5001"));
        ((TextView) screen.findViewById(R.id.globalsettings_usersid)).setText("room-999");
        screen.findViewById(R.id.globalsettings_verify).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text(screen, R.id.globalsettings_guestid).isEmpty());
        assertEquals("Unknown SID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", text(screen, R.id.globalsettings_userName));

        ((TextView) screen.findViewById(R.id.globalsettings_remotesettingsurl)).setText(PropertyServer.settingsUrl(server));
        screen.findViewById(R.id.globalsettings_savebutton).performClick();
        assertEquals(app.getString(R.string.url_must_start_with_https), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(IceCache.get(app, "remoteSettingsURL", null));
    }
}
