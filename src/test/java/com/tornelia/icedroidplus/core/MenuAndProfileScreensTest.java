package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.idle;
import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;
import com.tornelia.icedroidplus.core.fragments.FolioFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.LanguagesFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestFragment;
import com.tornelia.icedroidplus.core.fragments.SettingsFragment;
import com.tornelia.icedroidplus.core.fragments.WeatherDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import androidx.fragment.app.FragmentActivity;
import android.widget.EditText;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.GuestServicesServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The screens the menu branches open (Hotel Information, Daily Events, Wake-up Call request) and the
 * profile screens (requests, folio, languages, settings), opened from the launcher as the guest does, against the
 * property server.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndProfileScreensTest {

    private static StandInServer server;
    /**
     * Kept so the test can read the requests the wake-up call saves.
     */
    private static GuestServicesServer services;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        services = GuestServicesServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // The session is ended once, after the last test, not after each one.
        CoreTestSupport.endSession();
    }

    @Before
    public void session() throws Exception {
        // Each test gets a fresh guest session against the shared server.
        CoreTestSupport.startSession(app, server);
    }

    /**
     * Unlike LaunchSupport.texts, visibility is not checked, so hidden labels count too; each text
     * is followed by '|'.
     */
    private static String texts(ViewGroup group) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) all.append(((TextView) group.getChildAt(i)).getText()).append('|');
            else if (group.getChildAt(i) instanceof ViewGroup) all.append(texts((ViewGroup) group.getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void hotelInformationShowsTheHotelsSections() throws Exception {
        InfoFragment info = LaunchSupport.openTo(server, "Hotel Information", InfoFragment.class);
        ViewGroup sections = info.requireView().findViewById(R.id.infofragment_sections);
        waitFor(() -> sections.getChildCount() > 0);
        // Section titles and bodies alternate in the flattened text, so each section's title comes
        // before its body.
        assertTrue(texts(sections).startsWith("Check-out|Check-out is at 11 am. Late check-out on request.|Wi-Fi|"));
    }

    @Test
    public void dailyEventsShowTheDaysEventsAndStepToTheNextDay() throws Exception {
        DailyEventsFragment events = LaunchSupport.openTo(server, "Daily Events", DailyEventsFragment.class);
        ViewGroup list = events.requireView().findViewById(R.id.dailyevents_events);
        waitFor(() -> list.getChildCount() > 0);
        assertTrue(texts(list).contains("Harbour walk"));
        // Counted first, because earlier tests on the shared server also called getDailyEvents;
        // the next-day request is at index calls.
        int calls = server.callsTo(".*getDailyEvents").size();
        events.requireView().findViewById(R.id.dailyevents_next).performClick();
        waitFor(() -> server.callsTo(".*getDailyEvents").size() > calls);
        // The request body is parsed as JSON to read the date it asked for.
        JsonObject asked = com.google.gson.JsonParser.parseString(server.callsTo(".*getDailyEvents").get(calls).text()).getAsJsonObject();
        // The date must be one day after the trimmed current instance, in the app's M/d/yyyy
        // pattern, so the expectation follows the clock.
        assertEquals(IceCalendarManager.getDateTimeFormatICS("M/d/yyyy").print(IceCalendarManager.getTrimmedInstance().plusDays(1)),
                asked.get("date").getAsString());
    }

    @Test
    public void wakeUpCallIsSavedAndListedInTheGuestsRequests() throws Exception {
        // the menu asks for its PIN first
        PinDialogFragment pin = LaunchSupport.openTo(server, "Wake-up Call", PinDialogFragment.class);
        // The host is kept so its fragments can still be searched after the PIN dialog closes.
        FragmentActivity home = pin.requireActivity();
        // No request dialog exists before the PIN is submitted, so the gate comes first.
        assertNull(StoreTestSupport.find(home.getSupportFragmentManager(), RequestDialogFragment.class));
        ((EditText) pin.requireView().findViewById(R.id.pindialog_pin)).setText("4321");
        pin.requireView().findViewById(R.id.pindialog_submit).performClick();
        // Runs the posted work so the request dialog is added once the PIN is accepted.
        idle();
        RequestDialogFragment request = StoreTestSupport.find(home.getSupportFragmentManager(), RequestDialogFragment.class);
        ((TextView) request.requireView().findViewById(R.id.requestdialog_comments)).setText("Coffee too, please");
        request.requireView().findViewById(R.id.requestdialog_submit).performClick();
        // The confirmation lands in the request dialog's own child fragment manager, not the
        // activity's.
        waitFor(() -> request.getChildFragmentManager().findFragmentByTag("SubmitConfirmationDialogFragment") != null);
        // The newest saved request is the one just submitted.
        JsonObject saved = services.requests.get(services.requests.size() - 1);
        assertEquals("5001", saved.get("guestId").getAsString());
        assertEquals("101", saved.get("roomNo").getAsString());
        assertEquals("Coffee too, please", saved.get("comments").getAsString());

        // the guest's requests in the profile
        request.dismiss();
        // The inner tap opens the profile and returns whatever screen is then on top; the outer
        // tap opens its requests item by id name.
        LaunchSupport.tap(LaunchSupport.tap(home, "profile"), "profilefragmentlayout_requestsitem");
        RequestFragment history = StoreTestSupport.find(home.getSupportFragmentManager(), RequestFragment.class);
        ViewGroup list = history.requireView().findViewById(R.id.profilelist_items);
        waitFor(() -> list.getChildCount() > 0);
        // Each row shows the title and status, then the request time from the saved record, then
        // the comments after a line break.
        assertTrue(texts(list).startsWith("Wake-up Call - Received|" + saved.get("requestDateTime").getAsString() + "\nCoffee too, please|"));
    }

    @Test
    public void folioListsTheChargesAndTheBalance() throws Exception {
        // the profile lists the folio on a guest's own device (an "inroom" venue), not at a public one
        StandInServer inRoom = StandInServer.start();
        PropertyServer.install(inRoom).setting("venue", "inroom");
        GuestServicesServer.install(inRoom);
        FolioFragment folio = LaunchSupport.openTo(inRoom, "profile > profilefragmentlayout_folioitem", FolioFragment.class);
        ViewGroup list = folio.requireView().findViewById(R.id.profilelist_items);
        waitFor(() -> list.getChildCount() > 0);
        // Four rows in all, with the balance last.
        assertEquals(4, list.getChildCount());
        assertTrue(texts(list).endsWith("Balance|$42.50|"));
        inRoom.stop();
    }

    @Test
    public void settingsAndLanguageAreKeptForTheGuest() throws Exception {
        // The host activity is kept because both the settings and the language list are reached
        // through it.
        FragmentActivity host = LaunchSupport.openTo(server, "profile > profilefragmentlayout_settingsitem", SettingsFragment.class).requireActivity();
        host.findViewById(R.id.settings_fahrenheit).performClick();
        host.findViewById(R.id.settings_miles).performClick();
        assertFalse(GlobalSettings.getInstance().isCelsius());
        // Choosing miles stores false under distanceUnit; the default of true is only what get
        // answers when nothing is stored.
        assertFalse(IceCache.get(app, "distanceUnit", true));

        // the weather is then shown in °F as the property server gives it
        WeatherDialogFragment weather = new WeatherDialogFragment();
        // The weather dialog is shown directly on the host, not through a menu tap.
        weather.show(host.getSupportFragmentManager(), "WeatherDialogFragment");
        idle();
        TextView temperature = weather.requireView().findViewById(R.id.weather_temperature);
        waitFor(() -> temperature.getText().length() > 0);
        // Fahrenheit was chosen above, so the temperature reads in °F.
        assertEquals("68°F", temperature.getText().toString());

        weather.dismiss();
        // The language item is tapped by its id name on the same host.
        LaunchSupport.tap(host, "profilefragmentlayout_languageitem");
        LanguagesFragment languages = StoreTestSupport.find(host.getSupportFragmentManager(), LanguagesFragment.class);
        ViewGroup list = languages.requireView().findViewById(R.id.profilelist_items);
        assertEquals(2, list.getChildCount());
        // The second row picks the language stored as "2".
        list.getChildAt(1).performClick();
        idle();
        assertEquals("2", IceCache.get(app, "language", null));
        // Choosing a language finishes the host activity.
        assertTrue(host.isFinishing());
        // The language entry is written back to "1" once the switch has been checked, undoing this
        // test's choice.
        IceCache.put(app, "language", "1");
    }
}
