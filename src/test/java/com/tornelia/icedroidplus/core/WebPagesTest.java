/*
 * Checks the in-app browser and the full-screen web page against one server started for the whole
 * class. Before each test a session is started against that server, so placeholder values come
 * from the reservation of the guest who is logged in. browse opens BrowserIceActivity with a URL
 * and the address bar, as the Internet menu does. page reads the WebView's shadow, which records
 * the last URL loaded without rendering it. The tests cover placeholders filled or blanked, PDF
 * links handed on to the PDF screen, and the full-screen page adding a scheme and closing.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.FullScreenWebIceActivity;
import com.tornelia.icedroidplus.core.activities.PdfIceActivity;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.Session;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * The in-app browser opened as the "Internet" menu opens it, its URL placeholders filled from the
 * guest's reservation (the guest logged in at the property server); the full-screen web page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Static because it is started once in startServer and stopped once in stopServer, so every
     * test in the class shares it.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        // Runs before each test so each one starts with a fresh session at the property server.
        // Tests that change GuestUserInfo or GlobalSettings rely on this.
        CoreTestSupport.startSession(app, server);
    }

    /**
     * The view is cast to WebView so its Robolectric shadow can report what was loaded.
     */
    private static ShadowWebView page(android.app.Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    private BrowserIceActivity browse(String url) {
        Intent intent = new Intent(app, BrowserIceActivity.class).putExtra("url", url).putExtra("showAddressBar", true);
        // setup() takes the activity through create, start and resume, so the page load has
        // already been asked for by the time get() returns.
        return Robolectric.buildActivity(BrowserIceActivity.class, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void browserFillsThePlaceholdersFromTheInHouseGuestsReservation() throws Exception {
        // the tablet's Internet menu, its link with the placeholders
        BrowserIceActivity browser = (BrowserIceActivity) LaunchSupport.open(server, "Internet", screen -> screen instanceof BrowserIceActivity);
        // The menu link's placeholders come back as the in-house guest's room, the first and last
        // name joined by '+', and the confirmation number.
        assertEquals(server.baseUrl() + "/portal?room=101&name=Ada+Lovelace&conf=HV1001",
                page(browser, R.id.browseractivity_webview).getLastLoadedUrl());
        // a one-word name leaves the last name blank
        GuestUserInfo.getInstance().guestName = "Ada";
        // With guestName "Ada" there is no second word, so [FirstName] becomes "Ada" and
        // [LastName] becomes empty. The URL then ends in "name=Ada+".
        BrowserIceActivity single = browse(server.baseUrl() + "/portal?name=[FirstName]+[LastName]");
        assertEquals(server.baseUrl() + "/portal?name=Ada+", page(single, R.id.browseractivity_webview).getLastLoadedUrl());
    }

    @Test
    public void placeholdersAreBlankedForAGuestNotInHouseAndPdfsGoToThePdfScreen() {
        GlobalSettings.getInstance().guestSID = "room-202";
        // Logging in again with the session ID of another room switches the session to a guest who
        // is not in house.
        assertTrue(Session.getInstance().performLogin(app, PropertyLanguage.getInstance().getLanguageId(app)));
        BrowserIceActivity browser = browse(server.baseUrl() + "/portal?room=[Room]&conf=[ConfirmationNumber]");
        // For that guest both placeholders are replaced with empty text rather than left in the
        // URL.
        assertEquals(server.baseUrl() + "/portal?room=&conf=", page(browser, R.id.browseractivity_webview).getLastLoadedUrl());

        BrowserIceActivity pdf = browse(server.baseUrl() + "/menus/dinner.pdf");
        // A link ending in .pdf is not loaded in the browser: the activity finishes and starts
        // PdfIceActivity with the same URL as its data.
        assertTrue(pdf.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PdfIceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/menus/dinner.pdf", started.getDataString());
    }

    @Test
    public void fullScreenPageLoadsTheUrlWithASchemeAndCloses() {
        String address = server.baseUrl().substring("http://".length()) + "/pages/cruise.html";
        FullScreenWebIceActivity activity = Robolectric.buildActivity(FullScreenWebIceActivity.class,
                new Intent(app, FullScreenWebIceActivity.class).putExtra("url", address)).setup().get();
        ShadowWebView web = page(activity, R.id.fullscreenwebactivity_webview);
        assertEquals("http://" + address, web.getLastLoadedUrl());
        View spinner = activity.findViewById(R.id.fullscreenwebactivity_progress);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The shadow WebView never finishes a load by itself, so the test calls the client's
        // onPageFinished to trigger the code that hides the spinner.
        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.fullscreenwebactivity_webview), "http://" + address);
        assertEquals(View.GONE, spinner.getVisibility());
        activity.findViewById(R.id.fullscreenwebactivity_close).performClick();
        assertTrue(activity.isFinishing());

        FullScreenWebIceActivity empty = Robolectric.buildActivity(FullScreenWebIceActivity.class,
                new Intent(app, FullScreenWebIceActivity.class)).setup().get();
        // With no "url" extra at all, the activity finishes as soon as it is set up.
        assertTrue(empty.isFinishing());
    }
}
