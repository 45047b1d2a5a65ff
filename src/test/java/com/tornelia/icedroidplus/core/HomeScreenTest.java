/*
 * Launches the app under Robolectric and checks what the home screen shows. The phone test covers
 * the title, the menu labels and the profile panel. Other tests cover an announcement opened and
 * clicked through, the retry offered when remote settings fail to load, and a landscape tablet
 * layout at a public venue. Each test launches through LaunchSupport with a predicate that decides
 * which activity counts as arrived. One StandInServer serves the whole class, and the two tests
 * that need a different server state start their own.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.PropertyServer;
import standin.StandInServer;

/** The home screen as the launcher opens it, with the hotel's menus and texts from the property server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class HomeScreenTest {

    /**
     * Started before the first test and stopped after the last, so server state such as recorded
     * calls carries over between tests.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void welcomeVideoSeen() {
        // Set before every test so each launch starts from the same cached welcome-video state;
        // 5001 is also the guest id the idle-screen reports are filtered on.
        IceCache.put(app, "welcomeVideoID", "v-1");
        IceCache.put(app, "welcomeVideoUser", "5001");
    }

    private Activity launch() throws InterruptedException {
        // The predicate accepts the activity once homeWithMenus finds the shared server's menus in
        // it. Tests that swap the server pass their own to LaunchSupport.launch instead.
        return LaunchSupport.launch(server, activity -> LaunchSupport.homeWithMenus(activity, server));
    }

    @Test
    public void phoneHomeShowsTheHotelsMenus() throws Exception {
        Activity home = launch();
        assertTrue(home instanceof MainIceActivity);
        String shown = LaunchSupport.texts(home.getWindow().getDecorView());
        // the title switcher's texts (Robolectric's switcher shows its children in turn, whatever their text)
        ViewGroup title = home.findViewById(R.id.MainLayout_TitleText);
        // Reads index 1 directly instead of the child currently displayed, so the check does not
        // depend on where the switcher is in its cycle.
        assertEquals("Welcome to Harbour View", ((TextView) title.getChildAt(1)).getText().toString());
        // Going by the failure string built below, texts ends every text with '|' in view order,
        // so this checks the labels and their order together. Passing shown as the message prints
        // the whole screen when it fails.
        assertTrue(shown, shown.contains("Mobile Key|In-Room Dining|Spa|Hotel Information|Harbour Cruise|Wake-up Call|"));

        // the header's profile button slides the guest's profile in
        home.findViewById(R.id.profile).performClick();
        // The panel and the overlay must both be visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.MainLayout_ProfileWrapper).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.MainLayout_ModalOverlay).getVisibility());
    }

    @Test
    public void announcementsFromTheServerOpenInFull() throws Exception {
        // a server of its own: no impressions of its announcements yet
        StandInServer server = StandInServer.startAll();
        // This local server hides the shared field for the rest of the method.
        AppCompatActivity home = (AppCompatActivity) LaunchSupport.launch(server, activity -> LaunchSupport.homeWithMenus(activity, server));
        View announcement = home.findViewById(R.id.MainLayout_Announcement);
        // Waits for the banner and the recorded impression together, so the click below always
        // comes after the view has reached the server.
        LaunchSupport.waitFor(() -> announcement.getVisibility() == View.VISIBLE && !server.callsTo(".*SaveAdvertisingView").isEmpty());

        announcement.performClick();
        // The dialog is added asynchronously, so it is looked up by its tag until it appears.
        LaunchSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("AnnouncementDetailDialogFragment") != null);
        View detail = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AnnouncementDetailDialogFragment")).requireView();
        assertEquals("Sunset cruise", ((TextView) detail.findViewById(R.id.announcementdetail_title)).getText().toString());
        TextView action = detail.findViewById(R.id.announcementdetail_action);
        assertEquals("Book now", action.getText().toString());
        action.performClick();
        LaunchSupport.waitFor(() -> !server.callsTo(".*SaveAdvertisingAccess").isEmpty());
        // The page URL is built from this server's base URL, so it only matches the activity
        // started from this test's own server.
        assertEquals(server.baseUrl() + "/pages/cruise.html", shadowOf(app).getNextStartedActivity().getDataString());
        server.stop();
    }

    @Test
    public void launcherOffersToTryAgainWhenTheSettingsDoNotLoad() throws Exception {
        // start() does not install the routes that startAll() and PropertyServer.install add, so
        // the settings request has nothing to load.
        StandInServer noSettings = StandInServer.start();
        GlobalSettings.getInstance().icsUrl = null; // a first start: no settings loaded before
        // With the trailing separator, the predicate holds only when the screen shows exactly this
        // message and no other text.
        String failure = app.getString(R.string.remote_settings_failure) + "|";
        Activity launcher = LaunchSupport.launch(noSettings, activity -> LaunchSupport.texts(activity.getWindow().getDecorView()).equals(failure));
        noSettings.stop();
        // The app stays on the launcher instead of moving on to the home activity.
        assertTrue(launcher instanceof IceApplication);

        // the settings URL mended (as the settings screen saves it), a tap tries again
        IceCache.put(app, "remoteSettingsURL", PropertyServer.settingsUrl(server));
        ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // follow continues from the launcher until the shared server's menus are shown.
        assertTrue(LaunchSupport.follow(launcher, activity -> LaunchSupport.homeWithMenus(activity, server)) instanceof MainIceActivity);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHomeShowsTheMenusButNotTheGuestAtAPublicVenue() throws Exception {
        // Both preferences are set before launching, so the weather is shown in Celsius from its
        // first display.
        IceCache.put(app, "users_preferred_weather_unit", "C");
        IceCache.put(app, "weatherUnit", true);
        Activity home = launch();
        // the property's settings say "venue": "public": a shared device shows no guest's name or room
        assertEquals(View.GONE, home.findViewById(R.id.MainLayout_GuestName).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.MainLayout_Room).getVisibility());
        assertTrue(LaunchSupport.texts(home.findViewById(R.id.MainLayout_TopBar)).startsWith("Welcome to Harbour View|"));
        assertTrue(LaunchSupport.texts(home.findViewById(R.id.MainLayout_ContentFragment)).contains("Spa|Hotel Information|Harbour Cruise|"));
        // the hotel's 68 °F in the guest's °C
        TextView weather = home.findViewById(R.id.MainLayout_WeatherQuickLaunch);
        LaunchSupport.waitFor(() -> weather.getVisibility() == View.VISIBLE);
        // (68 − 32) × 5 / 9 = 20, so 68 °F becomes "20°C".
        assertEquals("20°C", weather.getText().toString());
    }
}
