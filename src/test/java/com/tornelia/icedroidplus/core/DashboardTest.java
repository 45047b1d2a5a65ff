/*
 * Checks the in-room dashboard under Robolectric against one StandInServer that all tests in the
 * class share, with the property's "dashboard" setting switched on so every launch ends on
 * DashboardIceActivity. Each test opens the dashboard through LaunchSupport, clicks its buttons,
 * and then either reads the next started Intent from the application shadow or builds the started
 * activity and watches the commands HomeServer records. The server, its property settings,
 * GlobalSettings and the singleton managers all carry over between tests. Each test therefore sets
 * the room or setting it relies on, and the radio test restores its setting in a finally block.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.LaunchSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.activities.RoomControlsIceActivity;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IHeartRadioManager;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;
import com.tornelia.icedroidplus.core.utility.Session;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import standin.GuestServicesServer;
import standin.HomeServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The in-room dashboard, from the start with the property's dashboard setting on, with the guest the property
 * server knows for the room: the main menu opens the home screen, room controls open the room's thermostat, whose
 * commands reach the room-controls gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Started once in startServer and stopped once in stopServer, so everything the server records
     * and every setting changed on it lasts across all the tests here.
     */
    private static StandInServer server;
    private static PropertyServer property;
    private static HomeServer home;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        // This runs once for the class, so every launch below lands on the dashboard rather than
        // the home screen; setting returns the PropertyServer, which keeps the reference for later
        // changes.
        property = PropertyServer.install(server).setting("dashboard", "true");
        // HomeServer is built on the GuestServicesServer installed on the same server; its
        // commands list is what the thermostat steps count.
        home = HomeServer.install(server, GuestServicesServer.install(server));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private DashboardIceActivity open() throws InterruptedException {
        // LaunchSupport.launch returns the first screen the predicate accepts, and the predicate
        // accepts only a DashboardIceActivity, so the cast always holds.
        return (DashboardIceActivity) LaunchSupport.launch(server, activity -> activity instanceof DashboardIceActivity);
    }

    @Test
    public void dashboardOpensTheHomeScreenAndTheRoomsThermostat() throws Exception {
        // Set before open so the dashboard shows room 101 and the room-controls button has a room
        // to pass on; the third test empties it again.
        GlobalSettings.getInstance().roomControlsRoom = "101";
        DashboardIceActivity dashboard = open();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_content).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_lockscreengradient).getVisibility());
        TextView greeting = dashboard.findViewById(R.id.dashboardlayout_guestname);
        // The guest's name comes from the property server after the screen is up, so it is polled
        // rather than asserted straight away.
        waitFor(() -> greeting.getText().toString().equals("Welcome Ada"));
        assertEquals("101", ((TextView) dashboard.findViewById(R.id.dashboard_roomnumber)).getText().toString());
        assertEquals("Main menu", ((TextView) dashboard.findViewById(R.id.dashboardlayout_mainmenulabel)).getText().toString());

        dashboard.findViewById(R.id.dashboardlayout_mainmenubutton).performClick();
        // getNextStartedActivity removes the intent from the queue, so the room-controls click
        // below is read on its own and not confused with this one.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainIceActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("enableActivityBackNavigation", false));

        dashboard.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
        Intent controls = shadowOf(app).getNextStartedActivity();
        assertEquals(RoomControlsIceActivity.class.getName(), controls.getComponent().getClassName());
        // Robolectric does not start the intent by itself; building the activity with it and
        // calling setup runs its lifecycle, which sends the first gateway command, the
        // temperature-scale query.
        RoomControlsIceActivity room = Robolectric.buildActivity(RoomControlsIceActivity.class, controls).setup().get();
        // Every interaction adds one command, so each step waits for the count to grow by one and
        // then reads the new entry by its index: 1, 2, 3, then 4.
        waitFor(() -> home.commands.size() == 1);
        JsonObject scale = home.commands.get(0);
        assertEquals("101", scale.get("roomID").getAsString());
        assertEquals("thermTempScale", scale.get("commandType").getAsString());
        // the fan's "HIGH" segment (no thermostat details from the gateway: the fixed segments)
        android.widget.RadioGroup fan = room.findViewById(R.id.thermostat_fan);
        fan.getChildAt(3).performClick();
        waitFor(() -> home.commands.size() == 2);
        assertEquals("thermFanMode", home.commands.get(1).get("commandType").getAsString());
        // The fan mode is sent in lower case, "high", not as the segment's label.
        assertEquals("high", home.commands.get(1).get("value").getAsString());
        // the fixed "MED" segment sets the medium speed, and the temperature steps up with no thermostat details
        fan.getChildAt(2).performClick();
        waitFor(() -> home.commands.size() == 3);
        assertEquals("med", home.commands.get(2).get("value").getAsString());
        // The up step sends a thermTargetTemp command even though the gateway gave no thermostat
        // details.
        room.findViewById(R.id.thermostat_temperatureup).performClick();
        waitFor(() -> home.commands.size() == 4);
        assertEquals("thermTargetTemp", home.commands.get(3).get("commandType").getAsString());
    }

    @Test
    public void theRadioPanelResumesThePlayer() throws Exception {
        // the property's dashboard with its radio; the player an earlier test's application held is let go
        property.setting("radio_enabled", "true");
        // The static field "instance" is cleared by reflection; passing null as the target of set
        // is what addresses a static field. A renamed field makes getDeclaredField throw before
        // anything is launched.
        Field player = IHeartRadioManager.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
        // The finally block puts radio_enabled back, because the server and its settings are
        // shared with the other tests in this class.
        try {
            View panel = open().findViewById(R.id.dashboard_radiofragment);
            assertEquals("Radio", ((TextView) panel.findViewById(R.id.iheartradio_label)).getText().toString());
            assertFalse(IceRadioManager.getInstance().isPlaying());

            // The AudioManager shadow records the media key events the app dispatches; index 0 is
            // the first, here the play key.
            ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
            audio.setIsMusicActive(true); // the player answers the play key
            panel.findViewById(R.id.iheartradio_play).performClick();
            assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, audio.getDispatchedMediaKeyEvents().get(0).getKeyCode());
            // Asserted false before the click and true after it, so the play button is what starts
            // the player.
            assertTrue(IceRadioManager.getInstance().isPlaying());
        } finally {
            property.setting("radio_enabled", "false");
        }
    }

    @Test
    public void withoutAGuestOrARoomTheQuickButtonsOnlyExplain() throws Exception {
        // The dashboard is opened first; the guest and room are then taken away underneath it, so
        // the buttons' own checks are what the test exercises.
        DashboardIceActivity dashboard = open();
        GlobalSettings.getInstance().guestSID = "room-999";
        // Logging in with "room-999", a SID the property server reports as unknown (see
        // GlobalSettingsTest), leaves the session without a guest.
        Session.getInstance().performLogin(app, PropertyLanguage.getInstance().getLanguageId(app));
        GlobalSettings.getInstance().roomControlsRoom = "";
        dashboard.findViewById(R.id.dashboardlayout_mainmenubutton).performClick();
        // Null means no screen was started; the button shows an alert dialog instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message);
        assertEquals("No guest is checked in to this room.", message.getText().toString());
        dashboard.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // getLatestDialog returns the newest dialog, so this lookup reads the room-controls
        // message and not the main-menu one.
        message = ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message);
        assertEquals("No room is set for the room controls.", message.getText().toString());
    }
}
