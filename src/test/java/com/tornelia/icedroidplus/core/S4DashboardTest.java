package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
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
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;
import com.tornelia.icedroidplus.core.utility.Session;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import standin.GuestServicesServer;
import standin.HomeServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * S4: the in-room dashboard (its lock screen: the property's settings leave the dashboard off) with the guest the
 * property server knows for the room: the main menu opens the home screen, room controls open the room's
 * thermostat, whose commands reach the room-controls gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class S4DashboardTest {

    private static StandInServer server;
    private static HomeServer home;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        home = HomeServer.install(server, GuestServicesServer.install(server));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        // the battery monitor is a process singleton: a screen of an earlier test's app may have left it registered there
        Field monitor = BatteryStatusMonitor.class.getDeclaredField("sInstance");
        monitor.setAccessible(true);
        monitor.set(null, null);
        IceCache.put(app, "roomControlsRoom", "101");
        CoreTestSupport.startSession(app, server);
    }

    private ActivityController<DashboardIceActivity> shown;

    private DashboardIceActivity open() {
        shown = Robolectric.buildActivity(DashboardIceActivity.class, new Intent(app, DashboardIceActivity.class)).setup();
        return shown.get();
    }

    /** Leaves the dashboard as the system would (its battery monitor stops with it). */
    @After
    public void close() {
        if (shown != null) shown.pause().stop().destroy();
    }

    @Test
    public void s4LockScreenOpensTheHomeScreenAndTheRoomsThermostat() throws Exception {
        DashboardIceActivity dashboard = open();
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_content).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_lockscreengradient).getVisibility());
        assertEquals("Room", ((TextView) dashboard.findViewById(R.id.dashboard_roomlabel)).getText().toString());
        assertEquals("Main menu", ((TextView) dashboard.findViewById(R.id.dashboardlayout_mainmenulabel)).getText().toString());

        dashboard.findViewById(R.id.dashboardlayout_mainmenubutton).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainIceActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("enableActivityBackNavigation", false));

        dashboard.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
        Intent controls = shadowOf(app).getNextStartedActivity();
        assertEquals(RoomControlsIceActivity.class.getName(), controls.getComponent().getClassName());
        RoomControlsIceActivity room = Robolectric.buildActivity(RoomControlsIceActivity.class, controls).setup().get();
        waitFor(() -> home.commands.size() == 1);
        JsonObject scale = home.commands.get(0);
        assertEquals("101", scale.get("roomID").getAsString());
        assertEquals("thermTempScale", scale.get("commandType").getAsString());
        // the fan's "HIGH" segment (no thermostat details from the gateway: the fixed segments)
        android.widget.RadioGroup fan = room.findViewById(R.id.thermostat_fan);
        fan.getChildAt(3).performClick();
        waitFor(() -> home.commands.size() == 2);
        assertEquals("thermFanMode", home.commands.get(1).get("commandType").getAsString());
        assertEquals("high", home.commands.get(1).get("value").getAsString());
    }

    @Test
    public void s4TheRadioPanelResumesThePlayer() throws Exception {
        // the property's dashboard with its radio; the player an earlier test's application held is let go
        GlobalSettings.getInstance().dashboardEnabled = true;
        GlobalSettings.getInstance().radioEnabled = true;
        Field player = IHeartRadioManager.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
        View panel = open().findViewById(R.id.dashboard_radiofragment);
        assertEquals("Radio", ((TextView) panel.findViewById(R.id.iheartradio_label)).getText().toString());
        assertFalse(IceRadioManager.getInstance().isPlaying());

        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        audio.setIsMusicActive(true); // the player answers the play key
        panel.findViewById(R.id.iheartradio_play).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, audio.getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertTrue(IceRadioManager.getInstance().isPlaying());
    }

    @Test
    public void s4WithoutAGuestOrARoomTheQuickButtonsOnlyExplain() throws Exception {
        GlobalSettings.getInstance().guestSID = "room-999";
        Session.getInstance().performLogin(app, PropertyLanguage.getInstance().getLanguageId(app));
        GlobalSettings.getInstance().roomControlsRoom = "";
        DashboardIceActivity dashboard = open();
        dashboard.findViewById(R.id.dashboardlayout_mainmenubutton).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message);
        assertEquals("No guest is checked in to this room.", message.getText().toString());
        dashboard.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        message = ShadowDialog.getLatestDialog().findViewById(R.id.alertdialog_message);
        assertEquals("No room is set for the room controls.", message.getText().toString());
    }
}
