/*
 * Robolectric tests of the hotel-time calendar helpers and the "item added" snackbar. Before each
 * test, both load the served settings, the hotel information and the screen texts for language "1"
 * from one StandInServer started for the class. IceCalendarManager turns server dates of the form
 * /Date(ms)/ into the hotel's zone and formats times by the device's 12/24-hour setting. It falls
 * back to the stored offset when there is no zone name. SnackBarUtils builds the bar from the
 * loaded texts and closes it by button or timeout.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.SnackBarUtils;
import java.time.Duration;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * Hotel-time dates and times, the "item added" snackbar: both read what the session loads from the
 * property server (hotel information, screen texts).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAndTextsTest {

    private static StandInServer server;
    private Application app;

    @BeforeClass
    public static void startServer() {
        // One server for the whole class, stopped after the last test.
        server = StandInServer.startAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void hotelAndTexts() throws Exception {
        // The settings come first because the hotel information and texts are fetched from the
        // server they name.
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.loadSettings(app, server);
        // The calendar helpers read the zone from the HotelInformation singleton, as the offset
        // test shows by clearing it there.
        HotelInformation.getInstance().loadHotelInformation(app);
        IceDescriptions.loadICEDescriptions(app, "1");
    }

    @Test
    public void serverDatesAreShownInHotelTime() {
        // 2025-03-02 14:05 UTC is 9:05 AM in New York
        DateTime sent = IceCalendarManager.parseDateTime("/Date(1740924300000)/");
        assertEquals("America/New_York", sent.getZone().getID());
        assertEquals("9:05 AM", IceCalendarManager.printTimeWithLocale(app, sent));
        // on a 24-hour device the property's own format (HH:mm) wins over the built-in H:mm
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("09:05", IceCalendarManager.printTimeWithLocale(app, sent));
    }

    @Test
    public void offsetIsUsedWithoutAZoneName() {
        // Only the zone name is cleared; the offset loaded in the @Before stays, and the next test
        // loads both again.
        HotelInformation.getInstance().timeZone = null;
        assertEquals("GMT-05:00", IceCalendarManager.getTimeZone().getID());
        // The fallback zone is fixed at -5 hours: -5 × 3,600,000 = -18,000,000 ms at any instant,
        // here epoch 0.
        assertEquals(-5 * 3600_000, IceCalendarManager.getDateTimeZone().getOffset(0L));
    }

    @Test
    public void itemAddedBarShowsTheTextsAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The snackbar's views are inflated with the app theme set here.
        activity.setTheme(R.style.AppTheme);
        FrameLayout content = activity.findViewById(android.R.id.content);
        View parent = new View(activity);
        // An extra child, so the bar, added to the same content frame after it, is child 1.
        content.addView(parent);
        SnackBarUtils.showStoreItemAddedSnackbar(parent, activity);
        ViewGroup bar = (ViewGroup) content.getChildAt(1);
        String text = ((TextView) bar.getChildAt(0)).getText().toString();
        // Both loaded texts are shown in one view, joined by a newline.
        assertEquals("Added to your order\nOpen the cart to place your order.", text);
        View close = bar.findViewById(R.id.snackbar_action);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Closing removes the bar at once, leaving only the first child.
        assertEquals(1, content.getChildCount());
        SnackBarUtils.showStoreItemAddedSnackbar(parent, activity);
        // Three seconds of looper time are enough for the second bar to time out and remove
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(content.getChildCount() == 1);
    }
}
