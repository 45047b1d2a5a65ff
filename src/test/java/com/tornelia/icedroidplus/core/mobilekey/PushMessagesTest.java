/*
 * Calls the FCM service directly, as Firebase would, and checks its effects. A new token is stored
 * locally at once and later registered with both servers; a message with a title becomes a
 * notification whose tap intent carries the message; a key push gives only the reservations
 * notification. setUp signs the guest in with one imported reservation, then creates the service
 * and a shadow notification manager that each test reads after the service call.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.tornelia.icedroidplus.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.utility.firebase.IceFirebaseMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.KeyServer;

/**
 * The FCM service as Firebase calls it: data messages go to the push processor, those with a title or text
 * also become a notification; a new FCM token kept and registered with the property server and the key server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private MobileKeyFlowSupport flow;
    private IceFirebaseMessagingService service;
    private ShadowNotificationManager notifications;
    private KeyServer.Reservation reservation;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
        reservation = flow.f.importedReservation("C-11");
        flow.startSignedIn();
        // setupService creates the service and runs onCreate, so its callbacks can be called
        // directly.
        service = Robolectric.setupService(IceFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) flow.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stop() {
        flow.stop();
    }

    /**
     * Keys and values alternate: push("title", "Spa", "message", "20% off today") gives
     * {title=Spa, message=20% off today}. An odd count throws on keysAndValues[i + 1].
     */
    private static RemoteMessage push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage.Builder("ice@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void aNewTokenIsKeptAndRegisteredWithThePropertyAndTheKeyServer() {
        service.onNewToken("fcm-token-7");

        // Checked without waiting because the token is stored before onNewToken returns, while the
        // registrations finish on other threads.
        assertEquals("fcm-token-7", IceCache.get(flow.app, "fcm_token_key", ""));
        MobileKeyFlowSupport.await("the property server's registration", () ->
                flow.f.server.callsTo(".*/RegisterICEPushDevice").stream().anyMatch(c -> c.text().contains("fcm-token-7")));
        MobileKeyFlowSupport.await("the key server's registration", () ->
                flow.f.kcs.appInstalls.values().stream().anyMatch(i -> i.attributes.toString().contains("fcm-token-7")));
    }

    @Test
    public void aMessageWithATitleIsShownAndOpensTheAppOnIt() {
        service.onMessageReceived(push("title", "Spa", "message", "20% off today"));

        // Read right after the call, so the notification must already be posted; the id comes from
        // the app module's R, not core's.
        Notification shown = notifications.getNotification(R.id.notification_fcm);
        assertEquals("Spa", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ice_messages", shown.getChannelId());
        // getSavedIntent gives the intent that the PendingIntent wraps, so its action and extras
        // can be checked.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.tornelia.icedroidplus.ACTION_SHOW_MESSAGE", tap.getAction());
        assertEquals("ics_message", tap.getStringExtra("type"));
        assertEquals("20% off today", tap.getStringExtra("message"));
    }

    @Test
    public void aKeyPushGoesToTheProcessorAndGivesOnlyItsKeyNotification() {
        // The push goes out only once the reservation is stored on the phone, so it refers to a
        // reservation the app knows.
        MobileKeyFlowSupport.await("the reservation kept on the phone", () ->
                !IdAndKeySupport.await(flow.persister().getAllReservations()).isEmpty());
        // The push has no title or message keys.
        service.onMessageReceived(push("action_type", "KEY_ACTIVATED", "affiliate_id", reservation.hotel.id,
                "reservation_id", reservation.id, "key_id", "key-1"));
        // Exactly one notification is expected, since a second would mean the service also posted
        // a generic one.
        MobileKeyFlowSupport.await("the key's notification", () -> notifications.size() == 1);
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals("reservations", shown.get(0).getChannelId());
        assertEquals("Your digital key is ready.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
