/*
 * Tests the guest-service screens from the launcher: the profile panel, its messages and unread
 * badge, the mobile-key log in and log out, deep-linked sub menus and the link opener. One
 * StandInServer with property, guest-services and key servers, plus one key-server guest, is
 * shared by the class. Before each test a session is started and the credentials provider is
 * initialised. Mobile-key tests set the flow state with the state persister before opening the
 * profile, because the auth item's label follows that state. Asynchronous results are awaited with
 * blockingAwait, idle and waitFor before assertions.
 */
package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.idle;
import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonParser;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.MessagesDetailFragment;
import com.tornelia.icedroidplus.core.fragments.MessagesFragment;
import com.tornelia.icedroidplus.core.fragments.ProfileFragment;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowActivity;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister.MobileKeyFlowState;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;
import com.tornelia.icedroidplus.core.utility.Session;
import io.reactivex.schedulers.Schedulers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import standin.GuestServicesServer;
import standin.KeyServer;
import standin.PropertyServer;
import standin.StandInServer;
import standin.device.AndroidKeyStoreProvider;

/**
 * The guest-service screens from the launcher: the profile panel and its mobile-key log in / log out against the
 * key server, a message opened from the profile, the frame's unread badge, a sub menu list with a deep link,
 * the app's link opener.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestScreensTest {

    private static StandInServer server;
    private static KeyServer kcs;
    /**
     * Created once, with the password later used by signIn in the log-out test.
     */
    private static KeyServer.Guest guest;
    private final IceApp app = (IceApp) RuntimeEnvironment.getApplication();
    /**
     * Fetched again per test, after the session has started.
     */
    private IceAllatroGlue glue;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        GuestServicesServer.install(server);
        kcs = KeyServer.install(server);
        guest = kcs.addGuest("ada@example.com", "pw-1815", "Ada", "Lovelace");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        CoreTestSupport.endSession();
    }

    @Before
    public void session() throws Exception {
        CoreTestSupport.startSession(app, server);
        glue = app.getIceAllatroGlue();
        // Blocks until the credentials provider is ready, so the profile's auth item can read the
        // key state.
        glue.initCredentialsProvider().blockingAwait();
    }

    /** The guest's profile, as the home screen's profile button shows it. */
    private static ProfileFragment openProfile() throws InterruptedException {
        return LaunchSupport.openTo(server, "profile", ProfileFragment.class);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void messageOpenedFromTheProfileIsShownAndMarkedRead() throws Exception {
        ProfileFragment profile = openProfile();
        profile.requireView().findViewById(R.id.profilefragmentlayout_messagesitem).performClick();
        idle();
        MessagesFragment messages = (MessagesFragment) profile.getChildFragmentManager().findFragmentByTag("MessagesFragment");
        ViewGroup list = messages.requireView().findViewById(R.id.profilelist_items);
        // The two messages the server holds; index 0 is the newest.
        waitFor(() -> list.getChildCount() == 2);
        // Read before the message is opened, so opening it must lower the count by exactly one.
        int unread = Session.getInstance().getMessageUnreadCount(app);
        ViewGroup newest = (ViewGroup) list.getChildAt(0);
        assertEquals("Your room is ready", text(newest.getChildAt(0)));

        newest.performClick();
        idle();
        MessagesDetailFragment detail = (MessagesDetailFragment) profile.getChildFragmentManager().findFragmentByTag("MessagesDetailFragment");
        View page = detail.requireView();
        assertEquals("Your room is ready", text(page.findViewById(R.id.MessagesDetailFragmentLayout_Title)));
        assertEquals("3/2/2025", text(page.findViewById(R.id.MessagesDetailFragmentLayout_Date)));
        assertEquals("Room 101 is ready for you.", text(page.findViewById(R.id.MessagesDetailFragmentLayout_Content)));
        assertEquals(unread - 1, Session.getInstance().mUnreadMessageCount);

        page.findViewById(R.id.MessagesDetailFragmentLayout_Back).performClick();
        idle();
        assertFalse(detail.isAdded());
    }

    @Test
    public void unreadBadgeOfAScreenFollowsTheSessionsMessages() throws Exception {
        ProfileFragment profile = openProfile();
        TextView badge = profile.requireView().findViewById(R.id.messagescount);
        // blockingAwait finishes the fetch and idle then runs the main-thread updates that set the
        // badge.
        Session.getInstance().updateMessages(app).blockingAwait();
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", text(badge));

        // Marks both messages as read in the read-message cache; commit writes synchronously, so
        // the next update already sees them and the badge goes from "2" to hidden.
        app.getSharedPreferences(app.getString(R.string.messages_read_cache), 0).edit()
                .putString("m-1", "read").putString("m-2", "read").commit();
        Session.getInstance().updateMessages(app).blockingAwait();
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void logInOpensTheMobileKeyFlow() throws Exception {
        // The LANDING state makes the auth item read "Log in".
        glue.getMobileKeyStatePersister().saveState(MobileKeyFlowState.LANDING);
        ProfileFragment profile = openProfile();
        View auth = profile.requireView().findViewById(R.id.profilefragmentlayout_authitem);
        TextView label = profile.requireView().findViewById(R.id.profilefragmentlayout_authitemlabel);
        waitFor(() -> "Log in".contentEquals(label.getText()));
        auth.performClick();
        assertEquals(MobileKeyFlowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutAfterConfirmationRemovesTheAppInstallFromTheKeyServer() throws Exception {
        // The key-store provider is installed before signing in, since the sign-in needs it.
        AndroidKeyStoreProvider.install();
        CoreTestSupport.signIn(glue, kcs, guest.email, "pw-1815");
        // subscribeOn moves the SDK lookup off the test thread; the app install id is kept to
        // check later that the key server dropped it.
        String install = glue.getSdk().subscribeOn(Schedulers.io()).blockingGet().getAppInstall().blockingGet();
        // The RESERVATION_SELECT state makes the auth item read "Log out".
        glue.getMobileKeyStatePersister().saveState(MobileKeyFlowState.RESERVATION_SELECT);
        ProfileFragment profile = openProfile();
        View auth = profile.requireView().findViewById(R.id.profilefragmentlayout_authitem);
        TextView label = profile.requireView().findViewById(R.id.profilefragmentlayout_authitemlabel);
        waitFor(() -> "Log out".contentEquals(label.getText()));

        auth.performClick();
        idle();
        IceModalDialog confirm = (IceModalDialog) profile.getChildFragmentManager().findFragmentByTag("IceModalDialog");
        confirm.requireView().findViewById(R.id.alertdialog_redbutton).performClick();
        // Logout finishes asynchronously, so the wait covers the key server, the label and the
        // re-enabled item together.
        waitFor(() -> !kcs.appInstalls.containsKey(install) && "Log in".contentEquals(label.getText()) && auth.isEnabled());
        assertEquals(MobileKeyFlowState.LOGIN, glue.getMobileKeyStatePersister().getState().blockingGet());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void subMenusAreListedAndTheDeepLinkedOneOpens() throws Exception {
        // the tablet's Local Attractions menu (16) and its Boston Common (62), from a link to the app
        FragmentActivity home = (FragmentActivity) LaunchSupport.launch(server, LaunchSupport.link("icedroidplus://menu/16/62"),
                screen -> shadowOf(app).peekNextStartedActivity() != null);
        MenuFragment menus = StoreTestSupport.find(home.getSupportFragmentManager(), MenuFragment.class);
        RecyclerView list = menus.requireView().findViewById(R.id.menusRecylerView);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(server.baseUrl() + "/pages/common.html", shadowOf(app).getNextStartedActivity().getDataString());
        // The first sub-menu call carried the session guest's id as guestId in its JSON body.
        assertEquals("5001", JsonParser.parseString(server.callsTo(".*getUserLAMenus").get(0).text())
                .getAsJsonObject().get("guestId").getAsString());
    }

    @Test
    public void linksOpenByTheirKind() throws Exception {
        // the stand-in hotel's menus link web pages only: the other kinds go to the home screen's link opener directly
        Activity home = LaunchSupport.launch(server, activity -> LaunchSupport.homeWithMenus(activity, server));
        ShadowActivity screen = shadowOf(home);
        CustomLinkMovementMethod links = new CustomLinkMovementMethod(home);
        // A package with a MAIN/LAUNCHER activity is registered, so a "package:" link has a launch
        // intent to resolve.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.harbour.maps";
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(maps);
        ComponentName mapsMain = new ComponentName("com.harbour.maps", "com.harbour.maps.Main");
        packages.addActivityIfNotPresent(mapsMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(mapsMain, launcher);

        // handleUrl returns true for every kind; an https link becomes ACTION_VIEW with the same
        // address.
        assertTrue(links.handleUrl("https://harbour.example/spa"));
        Intent web = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://harbour.example/spa", web.getDataString());
        assertTrue(links.handleUrl("tel:+15550101"));
        assertEquals(Intent.ACTION_DIAL, screen.getNextStartedActivity().getAction());
        assertTrue(links.handleUrl("mailto:desk@harbour.example"));
        assertEquals(Intent.ACTION_SENDTO, screen.getNextStartedActivity().getAction());
        // A "package:" link starts the package's launcher activity.
        assertTrue(links.handleUrl("package:com.harbour.maps"));
        assertEquals(mapsMain, screen.getNextStartedActivity().getComponent());
    }
}
