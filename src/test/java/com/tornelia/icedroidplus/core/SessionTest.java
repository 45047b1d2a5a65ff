package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HomeInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * Session start, refresh, guest change, messages: Session against the property server, as the
 * launcher starts it (Session.init) and as every activity start refreshes it (Session.update).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static StandInServer server;
    /**
     * A new pool per test, handed to Session.init and update to run their work, and shut down in
     * listenersOff.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Callbacks can arrive on executor threads; a blocking queue lets next() wait for them in
     * order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Application app;

    /**
     * Records "created true" or "created false".
     */
    private final OnSessionCreatedListener created = success -> events.add("created " + success);
    private final OnSessionUpdatedListener updated = new OnSessionUpdatedListener() {
        @Override
        public void onMessagesUpdated(boolean success, int unreadCount) {
            // Recorded as, for example, "messages true 2": success, then the unread count.
            events.add("messages " + success + " " + unreadCount);
        }

        @Override
        public void onSessionUpdated(boolean success) {
            events.add("session " + success);
        }

        @Override
        public void onGuestUserUnavailable() {
            events.add("no guest");
        }
    };

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void settings() {
        app = RuntimeEnvironment.getApplication();
        // Points the settings at this server before the listeners are added; the bank test calls
        // it again with an extra setting.
        CoreTestSupport.loadSettings(app, server);
        Session.addOnSessionCreatedListener(created);
        // Session keeps its listeners statically, so @After removes them to keep one test's
        // listeners out of the next.
        Session.addOnSessionUpdatedListener(updated);
    }

    @After
    public void listenersOff() {
        Session.removeOnSessionCreatedListener(created);
        Session.removeOnSessionUpdatedListener(updated);
        // shutdownNow also interrupts tasks still running, so work left by a test does not go on
        // into the next one.
        executor.shutdownNow();
    }

    /** The next event starting with {@code prefix}, skipping others. */
    private String next(String prefix) throws InterruptedException {
        // Each poll waits up to ten seconds and events with other prefixes are dropped for good;
        // after ten silent seconds it returns null and the caller's assertEquals fails.
        for (String e = events.poll(10, TimeUnit.SECONDS); e != null; e = events.poll(10, TimeUnit.SECONDS)) {
            if (e.startsWith(prefix)) return e;
        }
        return null;
    }

    private void startSession() throws InterruptedException {
        Session.init(app, true, executor, null);
        // Waits for the created event, so the session is fully loaded before the test reads
        // anything.
        assertEquals("created true", next("created"));
    }

    @Test
    public void sessionStartLoadsLanguageGuestHomeTextsAndHotel() throws Exception {
        startSession();
        assertEquals("5001", GuestUserInfo.getInstance().guestUserId);
        assertEquals("101", GuestUserInfo.getInstance().roomNo);
        assertEquals("Welcome to the Harbour View Hotel", HomeInfo.getInstance().WelcomeMessage);
        assertEquals(server.baseUrl() + "/images/lobby_xl.png", HomeInfo.getInstance().getImage(0));
        assertEquals("America/New_York", HotelInformation.getInstance().timeZone);
        assertEquals("Added to your order", IceDescriptions.get("stores", "itemAddedToOrderNotifcationTitleLabel"));
        assertTrue(Session.getInstance().hasInit());
    }

    @Test
    public void sessionStartFailsWhenThePropertyServerIsGone() throws Exception {
        GlobalSettings.getInstance().icsUrl = "http://127.0.0.1:1/ics/";
        Session.init(app, true, executor, null);
        assertEquals("created false", next("created"));
    }

    @Test
    public void sessionStartFailsWhenTheChosenLanguageIsNoLongerOffered() throws Exception {
        // A cached language id that the server does not offer makes init fail.
        IceCache.put(app, "language", "99");
        Session.init(app, true, executor, null);
        assertEquals("created false", next("created"));
    }

    @Test
    public void refreshLoadsMenusAndMessagesOncePerSecondPerCaller() throws Exception {
        startSession();
        // Menu calls so far, taken after the session start.
        int menuCalls = server.callsTo(".*getUserMainMenus").size();
        Session.getInstance().update(app, true, "MainIceActivity", executor);
        assertEquals("session true", next("session"));
        // A second update from the same caller within a second loads nothing: the menu calls grow
        // by one for the two updates.
        Session.getInstance().update(app, true, "MainIceActivity", executor);
        // The menus from the first update are kept; the fifth (index 4) is the premium Harbour
        // Cruise.
        assertEquals(13, Session.getInstance().mMenus.size());
        assertEquals("Harbour Cruise", Session.getInstance().mMenus.get(4).title);
        assertTrue(Session.getInstance().mMenus.get(4).isPremium);
        assertEquals(menuCalls + 1, server.callsTo(".*getUserMainMenus").size());
    }

    @Test
    public void anotherGuestReplacesTheFirstAndTheirMessages() throws Exception {
        startSession();
        // The first guest has two unread messages.
        Session.getInstance().update(app, true, "first", executor);
        assertEquals("messages true 2", next("messages"));
        // A new SID makes the next update load another guest, 5002.
        GlobalSettings.getInstance().guestSID = "room-202";
        Session.getInstance().update(app, true, "second", executor);
        // the first guest's messages are blanked at once, then the new guest's are loaded
        assertEquals("messages true 0", next("messages"));
        assertEquals("messages true 1", next("messages"));
        assertEquals("5002", GuestUserInfo.getInstance().guestUserId);
    }

    @Test
    public void unknownGuestIsReportedUnavailable() throws Exception {
        // An SID the server does not know; since next() drops skipped events, "no guest" must
        // arrive before "created false" for both assertions to pass.
        GlobalSettings.getInstance().guestSID = "room-999";
        Session.init(app, true, executor, null);
        assertEquals("no guest", next("no guest"));
        assertEquals("created false", next("created"));
        assertEquals("Guest not found", GuestUserInfo.getInstance().errorMessage);
    }

    @Test
    public void messagesNewestFirstAndUnreadFromTheReadMarks() throws Exception {
        startSession();
        // updateMessages returns an RxJava Completable; blockingAwait waits until the messages are
        // loaded.
        Session.getInstance().updateMessages(app).blockingAwait();
        List<Message> messages = Session.getInstance().mMessages;
        // Newest first: m-2 before m-1.
        assertEquals("m-2", messages.get(0).messageId);
        assertEquals("m-1", messages.get(1).messageId);
        assertEquals("Room 101 is ready for you.", messages.get(0).parsedContent.toString());
        assertEquals(2, Session.getInstance().getMessageUnreadCount(app));
        // the message screen marks a message read in the read cache
        app.getSharedPreferences(app.getString(R.string.messages_read_cache), 0).edit().putString("m-2", "read").commit();
        // Marking m-2 read takes the unread count from 2 to 1.
        assertEquals(1, Session.getInstance().getMessageUnreadCount(app));
    }

    @Test
    public void messageBankHoldsOnlyTheHotelsMessages() throws Exception {
        // The extra setting switches to the message bank, where only the hotel's m-1 is kept and
        // getUserMessageBank is called.
        CoreTestSupport.loadSettings(app, server, "\"message_type\":\"bank\"");
        startSession();
        Session.getInstance().updateMessages(app).blockingAwait();
        assertEquals(1, Session.getInstance().mMessages.size());
        assertEquals("m-1", Session.getInstance().mMessages.get(0).messageId);
        assertFalse(server.callsTo(".*getUserMessageBank").isEmpty());
    }
}
