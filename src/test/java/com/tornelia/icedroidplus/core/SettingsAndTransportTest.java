/*
 * Loads the served brand and property settings into GlobalSettings and checks the values derived
 * from them. It also calls the property server through Utility and IceClient directly, to see how
 * answers, failures and request headers are handled. One StandInServer with every service runs for
 * the whole class, and settings are reloaded before each test, so a test's own loadSettings call
 * with extra fields only replaces them for that test.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/**
 * Settings from the served brand and property settings documents, the SDK parameters kept from them; the
 * property server transport (IceClient behind Utility).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndTransportTest {

    private static StandInServer server;
    private Application app;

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
        CoreTestSupport.loadSettings(app, server);
    }

    @Test
    public void servedSettingsPointTheAppAtThisServer() throws Exception {
        // With no brand ICS URL, the launch has to fetch the brand settings again.
        GlobalSettings.getInstance().brandIcsUrl = null; // a first start: no brand settings loaded before
        LaunchSupport.launch(server, activity -> LaunchSupport.homeWithMenus(activity, server));
        // the brand's document first: the property's parse checks the brand's ICS
        List<StandInServer.Call> documents = server.callsTo("/settings/.*");
        // The last two settings fetches are read from the end of the call list, brand document
        // first and property document second, so earlier calls do not matter.
        assertEquals("/settings/brand.json", documents.get(documents.size() - 2).path);
        assertEquals("/settings/property.json", documents.get(documents.size() - 1).path);
        GlobalSettings settings = GlobalSettings.getInstance();
        assertEquals(server.baseUrl() + "/ics/", settings.brandIcsUrl);
        assertEquals(server.baseUrl() + "/ics/", settings.icsUrl);
        // icsUrl is also cached in IceCache; the empty-string default keeps a missing entry from
        // matching.
        assertEquals(settings.icsUrl, IceCache.get(app, "icsUrl", ""));
        // the brand's device name before the property's
        assertEquals("android phone", settings.deviceId);
        assertEquals("room-101", settings.guestSID);
        // 300,000 ms is five minutes.
        assertEquals(300_000L, settings.updateInterval);
        assertTrue(settings.guestMessages);
        AllatroSdkParams params = settings.getAllatroSdkParams().blockingGet();
        assertEquals(server.baseUrl() + "/kcs", params.getKcsBaseUrl());
        assertEquals("ice-guest-app", params.getOAuthClientId());
    }

    @Test
    public void derivedValuesFollowTheirRules() {
        // Extra fields appended to the served property settings for this test only.
        CoreTestSupport.loadSettings(app, server, "\"update_interval_in_seconds\":\"5\",\"currency_code\":\"XYZ\","
                + "\"authentication\":\"code\",\"venue\":\"inroom\",\"sms_field\":\"legacy\",\"dashboard\":\"true\"");
        GlobalSettings settings = GlobalSettings.getInstance();
        // A served 5 seconds comes out as 10,000 ms, not 5,000.
        assertEquals(10_000L, settings.updateInterval);
        // The unknown currency code XYZ is replaced by USD.
        assertEquals("USD", settings.currencyCode);
        assertTrue(settings.useAccessCodeAuthentication && !settings.useNameAuthentication);
        assertFalse(settings.isGlobalUser);
        assertTrue(settings.useSMSNotification && settings.useSMSProvider);
        assertTrue(settings.dashboardEnabled);
    }

    @Test
    public void scriptServiceAnswerIsUnwrappedFromD() {
        // Posts straight through Utility, without any screen, to the hotel information script
        // service.
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getHotelInformation", "{}");
        assertTrue(response.success());
        // The returned text is the inner JSON object, with no wrapper around it.
        assertTrue(response.mResponse.startsWith("{\"TimeZone\":\"America/New_York\""));
        StandInServer.Call call = server.callsTo(".*getHotelInformation").get(0);
        assertEquals("Keep-Alive", call.header("Connection"));
        assertTrue(call.header("Content-Type").startsWith("application/json"));
        // the app id header goes only to the property server's own hosts, not to this one
        assertNull(call.header("x-ice-appid"));
    }

    @Test
    public void failuresBecomeErrors() {
        ServiceResponse missing = Utility.post(GlobalSettings.getInstance().icsUrl + "WSNothing.asmx/none", "{}");
        // A 404 keeps its status code and still counts as a failure.
        assertEquals(404, missing.mResponseCode);
        assertFalse(missing.success());
        ServiceResponse refused = Utility.post("http://127.0.0.1:1/ics/x", "{}");
        // -1 marks a call that got no HTTP answer at all, here a refused connection.
        assertEquals(-1, refused.mResponseCode);
        assertFalse(refused.success());
        // a 200 answer saying Success:false is a failure too, with the answer as the reason
        ServiceResponse refusedRegistration = Utility.post(GlobalSettings.getInstance().icsUrl
                + "IceService.asmx/RegisterICEPushDevice", "{\"deviceType\":\"android\"}");
        assertEquals(200, refusedRegistration.mResponseCode);
        assertFalse(refusedRegistration.success());
        // mError carries the server's own reason text.
        assertTrue(refusedRegistration.mError.contains("deviceId is missing"));
    }

    @Test
    public void radioFeedGetsItsAuthorizationHeader() {
        Utility.getIceClient().get(GlobalSettings.getInstance().feedsUrl + "radio/radio.json");
        // The radio feed request carries an X-Authorization header that a plain get does not pass
        // in, so IceClient adds it.
        assertEquals("bsp", server.callsTo("/feeds/radio/radio.json").get(0).header("X-Authorization"));
    }
}
