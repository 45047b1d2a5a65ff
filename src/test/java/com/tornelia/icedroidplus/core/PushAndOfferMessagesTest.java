/*
 * Tests how key-server offers join the Messages list and how key-server push messages are handled.
 * Push data goes through the glue's PushMessageProcessor on a worker thread, as the messaging
 * service delivers it. Before each test, settings are loaded, the session is initialised on this
 * test's executor, the guest signs in to the mobile key, and a fresh reservation is added. The
 * guest and hotel are created once per class on the shared key server, so each test adds its own
 * reservation.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.mobilekey.fcm.PushMessageData;
import com.tornelia.icedroidplus.core.mobilekey.persistence.KcsMessage;
import com.tornelia.icedroidplus.core.utility.Session;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.device.AndroidKeyStoreProvider;
import standin.KeyServer;
import standin.LockVendorServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The key server's offers in the Messages list (Session.updateMessages through the glue's SDK); key-server
 * push messages as the messaging service hands them to the glue's PushMessageProcessor.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndOfferMessagesTest {

    private static StandInServer server;
    /**
     * Key server handle shared by all tests; the guest and hotel below live in it for the whole
     * class.
     */
    private static KeyServer kcs;
    private static KeyServer.Guest guest;
    private static KeyServer.Hotel hotel;
    /**
     * A new pool is created for each test instance. It serves as the Session's executor and as the
     * push worker thread, and is shut down after every test.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private IceApp app;
    private IceAllatroGlue glue;
    private KeyServer.Reservation reservation;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        kcs = KeyServer.install(server);
        guest = kcs.addGuest("alan@example.com", "pw-1912", "Alan", "Turing");
        hotel = kcs.addHotel("Harbour View");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The guest's session is started and signed in to the mobile key, with one imported reservation. */
    @Before
    public void signedInGuest() throws Exception {
        // Cast to IceApp to reach the glue that holds the mobile-key SDK and the push processor.
        app = (IceApp) RuntimeEnvironment.getApplication();
        glue = app.getIceAllatroGlue();
        CoreTestSupport.loadSettings(app, server);
        Session.init(app, true, executor, null);
        // Sign-in waits for Session.init to report hasInit, since the session starts on the
        // executor.
        waitUntil(() -> Session.getInstance().hasInit());
        CoreTestSupport.signIn(glue, kcs, guest.email, "pw-1912");
        // The nanoTime suffix keeps this reservation number different from those added by earlier
        // tests on the same server.
        reservation = kcs.addReservation(hotel, "C-" + System.nanoTime(), "Alan", "Turing");
        // Setting the owner makes the reservation belong to the guest who is signed in.
        reservation.owner = guest;
    }

    @After
    public void stopExecutor() {
        executor.shutdownNow();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times every 25 ms, about 10 s, then asserts the condition, so a timeout
        // fails the test instead of passing quietly.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    private void updateMessages() {
        // Runs the update on the io scheduler and blocks the test thread until it completes or
        // fails.
        Session.getInstance().updateMessages(app).subscribeOn(Schedulers.io()).blockingAwait();
    }

    /** A data message as the messaging service hands it on, on the messaging service's worker thread. */
    private void push(String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // get() waits until processing is done and rethrows any failure wrapped in
        // ExecutionException.
        executor.submit(() -> glue.getPushMessageProcessor().processMessage(PushMessageData.parseData(data))).get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void currentOffersJoinTheHotelsMessagesNewestFirst() {
        KeyServer.Message offer = kcs.addOffer(reservation, "20% off at the spa today", Instant.now().plusSeconds(3600));
        // This offer ended an hour ago, while the one above runs for another hour.
        kcs.addOffer(reservation, "Yesterday's brunch", Instant.now().minusSeconds(3600));
        updateMessages();

        List<Message> messages = Session.getInstance().mMessages;
        // The list holds three messages, with the current offer first and m-2 next.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0) instanceof KcsMessage);
        // Offer messages carry the key server's id with a kcs_ prefix and the fixed subject
        // Special offer.
        assertEquals("kcs_" + offer.id, messages.get(0).messageId);
        assertEquals("20% off at the spa today", messages.get(0).parsedContent.toString());
        assertEquals("Special offer", messages.get(0).messageSubject);
        assertEquals("m-2", messages.get(1).messageId);
    }

    @Test
    public void reservationContentPushShowsANotificationThatOpensTheMobileKey() throws Exception {
        updateMessages();

        // The affiliate id is sent with its dashes removed, and the push must still be matched to
        // the hotel.
        push("content_type", "RESERVATION", "message", "Your room 204 is ready", "affiliate_id", hotel.id.replace("-", ""),
                "reservation_id", reservation.id);

        waitUntil(() -> notifications().size() == 1);
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Your room 204 is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's intent carries navigateToMenu Mobile Key, which routes the tap to
        // that menu.
        assertEquals("Mobile Key", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("navigateToMenu"));
    }

    @Test
    public void expiredKeyPushRemovesTheKeyAndOtherHotelsPushesAreBlocked() throws Exception {
        // A key store provider and the lock vendor server are installed so that the SDK can create
        // a digital key.
        AndroidKeyStoreProvider.install();
        LockVendorServer.install(server, kcs);
        // The reservation must be checked in and have a room with a lock before a key can be
        // issued for it.
        reservation.state = "checked_in";
        reservation.room = hotel.addRoom("204", "salto_lock");
        AllatroMobileSdkWithRx sdk = glue.getSdk().subscribeOn(Schedulers.io()).blockingGet();
        TestObserver<DigitalKeyWithRx> created = sdk.getDigitalKey(reservation.id).subscribeOn(Schedulers.io()).test();
        // Pumps the main looper while key creation runs on io, since the SDK may post work to the
        // main thread. The loop stops on a value, an error or termination.
        while (created.valueCount() == 0 && created.errorCount() == 0 && !created.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server now lists the new key as revoked, and this is the state the later KEY_EXPIRED
        // push from this hotel meets.
        kcs.keys.get(created.values().get(0).getKeyId()).status = "revoked";
        updateMessages();

        // The expiry comes from another hotel, and the activation comes from this one. Exactly one
        // notification, the activation's, with the key still present shows that the first push had
        // no effect.
        push("action_type", "KEY_EXPIRED", "affiliate_id", "another-hotel", "reservation_id", reservation.id, "key_id", "k-1");
        push("action_type", "KEY_ACTIVATED", "affiliate_id", hotel.id, "reservation_id", reservation.id, "key_id", "k-1");
        waitUntil(() -> notifications().size() == 1);
        assertEquals("Your digital key is ready.",
                notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(sdk.hasDigitalKey(reservation.id).blockingFirst());

        push("action_type", "KEY_EXPIRED", "affiliate_id", hotel.id, "reservation_id", reservation.id, "key_id", "k-1");
        // Key removal is not immediate, so the test polls until the SDK no longer reports a key.
        waitUntil(() -> !sdk.hasDigitalKey(reservation.id).blockingFirst());
    }
}
