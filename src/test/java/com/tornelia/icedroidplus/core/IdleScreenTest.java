package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;
import com.tornelia.icedroidplus.core.activities.IdleActivity;
import com.tornelia.icedroidplus.core.activities.IdleActivityViewModel;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo;
import com.tornelia.icedroidplus.core.fragments.IdleAdvertismentFragment;
import com.tornelia.icedroidplus.core.fragments.IdleWelcomeFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.Session;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import standin.GuestServicesServer;
import standin.HomeServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The idle screen with its pages, the welcome page, the announcement pages (the property server's
 * announcements meant for the idle screen), started as the inactivity timeout starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class IdleScreenTest {

    /**
     * Shared by all tests; started once in startServer and stopped in stopServer.
     */
    private static StandInServer server;
    /**
     * Its advertising list records each announcement call with its "call" and "GuestId";
     * reported() reads it.
     */
    private static GuestServicesServer services;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        services = GuestServicesServer.install(server);
        // The home endpoints are given the same recorder, so their calls land in the lists the
        // tests read.
        HomeServer.install(server, services);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Closes the idle screen (its pages stop following the session and the texts). */
    @After
    public void close() {
        // Tears the activity down through pause, stop and destroy in lifecycle order; shown is
        // null when the test never called open().
        if (shown != null) shown.pause().stop().destroy();
    }

    @Before
    public void session() throws Exception {
        services.advertising.clear(); // each test's guest starts with no announcement seen
        CoreTestSupport.startSession(app, server);
    }

    /**
     * Set by open() and read by close(); JUnit makes a new instance per test, so it never carries
     * an earlier test's activity.
     */
    private ActivityController<IdleActivity> shown;

    private IdleActivity open() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist on return.
        shown = Robolectric.buildActivity(IdleActivity.class, new Intent(app, IdleActivity.class)).setup();
        IdleActivity idle = shown.get();
        ViewPager2 pager = idle.findViewById(R.id.screenCarouselView);
        // Three pages means the welcome page plus the two announcements (ad-1 and ad-2 in the
        // tests below), and the getUserAdvertisings call shows they came from the server.
        waitFor(() -> pager.getAdapter().getItemCount() == 3 && !server.callsTo(".*getUserAdvertisings").isEmpty());
        return idle;
    }

    /** The page of that type whose text view starts with {@code text}. */
    private static <T extends Fragment> T page(IdleActivity idle, Class<T> type, int textId, String text) throws Exception {
        // A one-element array because the lambda cannot assign a local; when several pages match,
        // the last one in the manager's list wins.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : idle.getSupportFragmentManager().getFragments()) {
                // Pages whose view is not yet created are skipped, since text() needs a view; the
                // prefix "" matches any page of the type.
                if (type.isInstance(f) && f.getView() != null && text(f, textId).startsWith(text)) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The announcement calls of that kind the guest's app reported. */
    private static List<Map<String, String>> reported(String call, String guestId) {
        List<Map<String, String>> found = new ArrayList<>();
        // Iterated under the list's own lock, so records the server adds meanwhile cannot change
        // it mid-loop.
        synchronized (services.advertising) {
            for (Map<String, String> r : services.advertising) {
                // Both the call name and the guest id must match, so another guest's records are
                // left out.
                if (call.equals(r.get("call")) && guestId.equals(r.get("GuestId"))) found.add(r);
            }
        }
        return found;
    }

    private static String text(Fragment page, int id) {
        // requireView throws if the page has no view, which page() avoids by checking getView
        // first.
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void idleScreenShowsTheWelcomeAndTheIdleAnnouncementsAndLeadsHome() throws Exception {
        IdleActivity idle = open();
        // a guest's own device (not in-room) hands straight back to the launcher
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
        // The empty prefix accepts the first welcome page whose view exists; its texts are checked
        // below.
        IdleWelcomeFragment welcome = page(idle, IdleWelcomeFragment.class, R.id.titleView, "");
        assertEquals("Good to see you", text(welcome, R.id.titleView));
        assertEquals("Ada", text(welcome, R.id.subtitleView));
        assertEquals("Get started", text(welcome, R.id.actionButton));
        welcome.requireView().findViewById(R.id.actionButton).performClick();
        // The launcher intent was taken off the queue above, so this is the intent the action
        // button started.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainIceActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP is tested as a bit within the flags, since other flags may be set too.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(idle.isFinishing());
    }

    @Test
    public void announcementPageShowsTheAnnouncementAndReportsItsCallToAction() throws Exception {
        IdleActivity idle = open();
        // The prefix "Sunset" selects the cruise announcement among the pages.
        IdleAdvertismentFragment ad = page(idle, IdleAdvertismentFragment.class, R.id.advertismentTextView, "Sunset");
        assertEquals("Sunset cruise\nEvery evening from the pier", text(ad, R.id.advertismentTextView));
        assertEquals("Book now", text(ad, R.id.actionButton));
        ad.requireView().findViewById(R.id.actionButton).performClick();
        // The report is sent in the background, so the test waits for exactly one
        // SaveAdvertisingAccess from guest 5001, the default session's guest.
        waitFor(() -> reported("SaveAdvertisingAccess", "5001").size() == 1);
        assertEquals("ad-1", reported("SaveAdvertisingAccess", "5001").get(0).get("advertisingId"));
    }

    @Test
    public void anAnnouncementLeavesTheIdleScreenOnceTheGuestHasSeenItsImpressions() throws Exception {
        // A new SID and a second login make guest 5002 current, and for this guest ad-1 allows two
        // impressions (perUser 2).
        GlobalSettings.getInstance().guestSID = "room-202";
        assertTrue(Session.getInstance().performLogin(app, PropertyLanguage.getInstance().getLanguageId(app)));
        IdleActivity idle = open();
        IdleActivityViewModel model = new ViewModelProvider(idle).get(IdleActivityViewModel.class);
        AdvertisingInfo cruise = model.getAdvertisingInfo().getValue().get(0);
        assertEquals("ad-1", cruise.advertisingId);
        assertEquals(2, cruise.perUser);
        model.recordAdImpression(cruise);
        // Trace: perUser starts at 2, the first impression is reported and leaves it at 1.
        waitFor(() -> reported("SaveAdvertisingView", "5002").size() == 1 && cruise.perUser == 1);
        model.recordAdImpression(cruise);
        // The second impression uses up the count, so ad-1 leaves the live list and only ad-2
        // remains.
        waitFor(() -> reported("SaveAdvertisingView", "5002").size() == 2 && model.getAdvertisingInfo().getValue().size() == 1);
        List<AdvertisingInfo> left = model.getAdvertisingInfo().getValue();
        assertEquals("ad-2", left.get(0).advertisingId);
    }

    @Test
    public void announcementsThatChangeDuringASwipeShowOnceTheSwipeEnds() throws Exception {
        GlobalSettings.getInstance().guestSID = "room-202";
        assertTrue(Session.getInstance().performLogin(app, PropertyLanguage.getInstance().getLanguageId(app)));
        IdleActivity idle = open();
        ViewPager2 pager = idle.findViewById(R.id.screenCarouselView);
        IdleActivityViewModel model = new ViewModelProvider(idle).get(IdleActivityViewModel.class);
        AdvertisingInfo cruise = model.getAdvertisingInfo().getValue().get(0);
        // A fake drag keeps the pager in a swipe while the view model's list changes.
        pager.beginFakeDrag();
        model.recordAdImpression(cruise);
        waitFor(() -> cruise.perUser == 1);
        model.recordAdImpression(cruise);
        waitFor(() -> model.getAdvertisingInfo().getValue().size() == 1);
        // Although the model now holds one announcement, the pager still has three pages during
        // the drag.
        assertEquals(3, pager.getAdapter().getItemCount());
        pager.endFakeDrag();
        // Once the drag ends the pager takes the new list: the welcome page plus ad-2, two pages.
        waitFor(() -> pager.getAdapter().getItemCount() == 2);
    }
}
