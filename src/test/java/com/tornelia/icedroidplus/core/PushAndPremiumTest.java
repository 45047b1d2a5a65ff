/*
 * Tests push-token registration and premium expiry against a local property server. Registration
 * goes through CloudMessagingHelper.registerWithIcs, or through the messaging service's
 * onNewToken, and the server records device and room-controls registrations in lists that build up
 * across tests. Premium is granted only by the expiry the server returns when guest info is
 * loaded. Registered adapters are told when premium starts and again when it ends. Tests set
 * GlobalSettings.roomControlsRoom themselves, because it is shared static state.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.adapters.PremiumAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.messaging.CloudMessagingHelper;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.GuestUserInfoStorage;
import com.tornelia.icedroidplus.utility.firebase.IceFirebaseMessagingService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * Push-token registration as the messaging service hands a new token on (CloudMessagingHelper.registerWithIcs);
 * the guest's premium access, which only the PremiumExpireTime the property server sends gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndPremiumTest {

    private static StandInServer server;
    private static PropertyServer property;
    private Application app;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        property = PropertyServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void settings() {
        app = RuntimeEnvironment.getApplication();
        // The extra settings fragment turns on room_controls_auto_register, and guest info is
        // loaded before each test so the guest id 5001 is known.
        CoreTestSupport.loadSettings(app, server, "\"room_controls_auto_register\":true");
        GuestUserInfoStorage.loadGuestUserInfo("1");
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        // Polls up to 200 times every 25 ms, about 5 s, with no assert of its own, so callers
        // check sizes or contents afterwards.
        for (int i = 0; i < 200 && list.size() < size; i++) Thread.sleep(25);
    }

    @Test
    public void tokenIsRegisteredForTheGuestAndTheRoomControls() throws Exception {
        // A room must be set for the room-controls registration to be made.
        GlobalSettings.getInstance().roomControlsRoom = "101";
        CloudMessagingHelper.registerWithIcs("fcm-token-1");
        waitFor(property.pushDevices, 1);
        waitFor(property.roomControlsRegistrations, 1);
        // Last entries are read because earlier tests' registrations stay in the shared lists.
        JsonObject device = property.pushDevices.get(property.pushDevices.size() - 1);
        assertEquals("fcm-token-1", device.get("deviceId").getAsString());
        assertEquals("5001", device.get("userId").getAsString());
        assertEquals("android", device.get("deviceType").getAsString());
        JsonObject room = property.roomControlsRegistrations.get(property.roomControlsRegistrations.size() - 1);
        assertEquals("fcm-token-1", room.get("deviceID").getAsString());
        assertEquals("101", room.get("roomID").getAsString());
        // the room-controls gateway gets its content type without a charset
        assertEquals("application/json", server.callsTo("/roomcontrols/auth_requests").get(0).header("Content-Type"));
    }

    @Test
    public void newTokenIsAlsoRegisteredWithTheBrand() throws Exception {
        GlobalSettings.getInstance().roomControlsRoom = null;
        int devices = property.pushDevices.size();
        // setupService creates the service and runs onCreate. A new token is expected to add two
        // device registrations, one of them carrying brandguestId.
        Robolectric.setupService(IceFirebaseMessagingService.class).onNewToken("fcm-token-3");
        waitFor(property.pushDevices, devices + 2);
        JsonObject brand = property.pushDevices.stream().filter(device -> device.has("brandguestId")).findFirst().get();
        assertEquals("fcm-token-3", brand.get("deviceId").getAsString());
    }

    @Test
    public void roomControlsAreLeftOutWithoutARoom() throws Exception {
        // Without a room only the device registration is sent, and the room-controls list must
        // keep its size.
        GlobalSettings.getInstance().roomControlsRoom = null;
        int rooms = property.roomControlsRegistrations.size();
        int devices = property.pushDevices.size();
        CloudMessagingHelper.registerWithIcs("fcm-token-2");
        waitFor(property.pushDevices, devices + 1);
        assertEquals(devices + 1, property.pushDevices.size());
        assertEquals(rooms, property.roomControlsRegistrations.size());
    }

    @Test
    public void premiumEndsAtItsExpiryAndAdaptersAreTold() throws Exception {
        List<Boolean> told = new ArrayList<>();
        // Every notification the adapter receives is recorded in order.
        PremiumAdapter adapter = told::add;
        GuestUserInfo.getInstance().registerAdapter(adapter);
        // The expiry is 1.5 s ahead, and reloading guest info is what lets the app read it.
        property.setPremiumExpireTime("5001", System.currentTimeMillis() + 1500);
        GuestUserInfoStorage.loadGuestUserInfo("1");
        assertTrue(GuestUserInfo.getInstance().isPremiumAllowed());
        // The adapter is told on the main looper, so it is drained before checking for true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), told);
        // Sleeping past the expiry and then advancing the looper by 3 s lets the scheduled end of
        // premium run, which adds false.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(GuestUserInfo.getInstance().isPremiumAllowed());
        assertEquals(List.of(true, false), told);
        // Unregistering the adapter and clearing the expiry keeps later tests from seeing either.
        GuestUserInfo.getInstance().removeAdapter(adapter);
        property.setPremiumExpireTime("5001", 0);
    }
}
