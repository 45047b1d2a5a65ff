package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.fragment.app.FragmentManager;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.GuestServicesServer;
import standin.KeyServer;
import standin.LockVendorServer;
import standin.PropertyServer;
import standin.StandInServer;
import standin.StoreServer;

/**
 * The home screen's menus (from the launcher) open their screens by system function, each recorded with the
 * property server, behind the premium paywall (shut unless the property server gives the guest premium); the PIN
 * gate from the start is in MenuAndProfileScreensTest's wake-up call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class MainMenuDispatchTest {

    /**
     * Each test has its own server, started in start() and stopped in stop().
     */
    private StandInServer server;
    private PropertyServer property;
    private GuestServicesServer guestServices;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        server = StandInServer.start();
        property = PropertyServer.install(server);
        guestServices = GuestServicesServer.install(server);
        StoreServer.install(server);
        // The lock vendor handler takes the key handler's result, so the key handler is installed
        // first.
        LockVendorServer.install(server, KeyServer.install(server));
        // These are the same ids LaunchSupport.welcomeVideoSeen writes, so the video does not
        // cover the home screen.
        IceCache.put(app, "welcomeVideoID", "v-1");
        IceCache.put(app, "welcomeVideoUser", "5001");
    }

    @After
    public void stop() {
        property.setPremiumExpireTime("5001", 0);
        server.stop();
    }

    private MainIceActivity home() throws InterruptedException {
        // Returns once the home screen shows a non-empty menu list that this server sent.
        return (MainIceActivity) LaunchSupport.launch(server, activity -> LaunchSupport.homeWithMenus(activity, server));
    }

    @Test
    public void menusOpenTheirScreensBehindThePaywall() throws Exception {
        MainIceActivity home = home();
        FragmentManager fragments = home.getSupportFragmentManager();

        LaunchSupport.tap(home, "Hotel Information");
        // The menu's screen goes into the fragment stack, and the home content is hidden beneath
        // it.
        assertTrue(fragments.findFragmentById(R.id.MainLayout_FragmentStack) instanceof InfoFragment);
        assertEquals(View.GONE, home.findViewById(R.id.MainLayout_ContentWrapper).getVisibility());
        // the menu opened, recorded with the property server for the guest
        CoreTestSupport.waitFor(() -> !guestServices.menuAccesses.isEmpty());
        // The access is compared as one whole string, so the field order counts too.
        assertEquals("{\"menuId\":\"13\",\"menuTitle\":\"Hotel Information\",\"guestId\":\"5001\"}", guestServices.menuAccesses.get(0).toString());
        // Back pops the info screen, and the home content shows again once the looper has run.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.MainLayout_ContentWrapper).getVisibility());

        // premium menu without premium from the server: the paywall, not the cruise's page
        LaunchSupport.tap(home, "Harbour Cruise");
        assertNotNull(fragments.findFragmentByTag("PayWallDialogFragment"));
        // Nothing was started outside the app, because the paywall dialog takes the page's place.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deepLinkThroughTheLauncherOpensItsMenu() throws Exception {
        // Menu 13 is the one recorded for Hotel Information above, so the link lands on
        // InfoFragment; done waits for any fragment in the stack.
        MainIceActivity home = (MainIceActivity) LaunchSupport.launch(server, LaunchSupport.link("icedroidplus://menu/13"), activity -> activity instanceof MainIceActivity
                && ((MainIceActivity) activity).getSupportFragmentManager().findFragmentById(R.id.MainLayout_FragmentStack) != null);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.MainLayout_FragmentStack) instanceof InfoFragment);
    }

    @Test
    public void premiumMenuOpensItsPageOnceTheServerGivesPremium() throws Exception {
        // The expiry is set one hour ahead, before launch, so the home screen's first load already
        // sees premium.
        property.setPremiumExpireTime("5001", System.currentTimeMillis() + 3_600_000L);
        MainIceActivity home = home();
        LaunchSupport.tap(home, "Harbour Cruise");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("PayWallDialogFragment"));
        Intent page = shadowOf(app).getNextStartedActivity();
        // The page opens through an intent whose data is the server's page URL. LaunchSupport
        // leaves that intent queued because it names no app screen.
        assertEquals(server.baseUrl() + "/pages/cruise.html", page.getDataString());
    }
}
