/*
 * Robolectric tests with IceApp as the process's Application and one StandInServer per class that
 * serves the property and key endpoints with a single registered guest. Each test loads the served
 * settings through CoreTestSupport as needed, signs the guest in, and then works with
 * IceAllatroGlue. It covers the credentials provider, the cached SDK, the forced-logout signal and
 * flow reset, destroying the SDK, the ID check backend, and the mobile-key events that reach
 * Analytics. Server state (guests, installs, hotels) builds up across the tests, while the app,
 * glue and executor are per test.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import com.allatro.auth.AllatroBaseCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.global.domain.Language;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister.MobileKeyFlowState;
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend;
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.Status;
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.ActivityAccessAnalytics;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.UncaughtExceptionHandler;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.KeyServer;
import standin.PropertyServer;
import standin.StandInServer;

/**
 * IceApp's start as the process's Application; the served settings reaching the glue; the glue building
 * the mobile-key SDK against the key-server stand-in; the mobile-key analytics IceApp installs.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /**
     * These are static because the server is started once for all tests, so app installs, hotels
     * and reservations added by one test stay for the tests after it.
     */
    private static StandInServer server;
    private static KeyServer kcs;
    private static KeyServer.Guest guest;
    /**
     * Session.init runs its work on this pool; shutdownNow after each test interrupts anything
     * still running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private IceApp app;
    private IceAllatroGlue glue;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        PropertyServer.install(server);
        kcs = KeyServer.install(server);
        // The same password is used by signIn below.
        guest = kcs.addGuest("grace@example.com", "pw-1906", "Grace", "Hopper");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() {
        // The cast fails unless the manifest's application class is IceApp.
        app = (IceApp) RuntimeEnvironment.getApplication();
        glue = app.getIceAllatroGlue();
    }

    @After
    public void stopExecutor() {
        executor.shutdownNow();
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s), then asserts once more so a timeout fails
     * the test. It does not idle the main looper, so it suits conditions that background threads
     * make true.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    private void signIn() throws Exception {
        CoreTestSupport.signIn(glue, kcs, guest.email, "pw-1906");
    }

    /**
     * Subscribes on the io scheduler and blocks until the SDK arrives, so building it does not run
     * on the test thread, which Robolectric treats as the main thread.
     */
    private AllatroMobileSdkWithRx sdk() {
        return glue.getSdk().subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void startInstallsAnalyticsAndCrashHandlerAndFollowsTheActivities() throws Exception {
        // Checked before anything else in the test, so IceApp put these in place while the
        // application was starting.
        assertTrue(ActivityAccess.getInstance() instanceof ActivityAccessAnalytics);
        assertTrue(Thread.currentThread().getUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
        assertNotNull(app.getBlueDockManager());
        // Because the process lifecycle counts activities for the whole process, this test
        // destroys the activity it starts.
        CoreTestSupport.startProcessLifecycle();
        CoreTestSupport.loadSettings(app, server);
        Session.init(app, true, executor, null);
        waitUntil(() -> Session.getInstance().hasInit());
        // The count is taken before the activity starts, so the wait below can only pass on a new
        // menu call.
        int menuCalls = server.callsTo(".*getUserMainMenus").size();

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertSame(app, IceApp.get(screen.get()));
        assertTrue(GlobalSettings.getInstance().appAlive);
        assertTrue(GlobalSettings.getInstance().appInForeground);
        // every activity start refreshes the started session
        waitUntil(() -> server.callsTo(".*getUserMainMenus").size() > menuCalls);

        screen.pause().stop().destroy();
        // ProcessLifecycleOwner reports the move to the background only after a short delay, so
        // the looper clock is moved ahead by a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(GlobalSettings.getInstance().appAlive);
        assertFalse(GlobalSettings.getInstance().appInForeground);
    }

    @Test
    public void languageChangeReloadsTheMenus() throws Exception {
        CoreTestSupport.loadSettings(app, server);
        Session.init(app, true, executor, null);
        waitUntil(() -> Session.getInstance().hasInit());
        // Counted after the session has finished starting, so only the reload caused by the
        // language change is awaited.
        int menuCalls = server.callsTo(".*getUserMainMenus").size();

        Language.notifyLanguageChanged();

        waitUntil(() -> server.callsTo(".*getUserMainMenus").size() > menuCalls);
    }

    @Test
    public void withoutServedSettingsTheGlueHasNoSdk() {
        // With no settings loaded, the glue has no SDK parameters: the credentials call fails with
        // this exact message, and maybeGetSdk completes empty instead of building an SDK.
        try {
            glue.initCredentialsProvider().blockingAwait();
            fail("credentials without SDK parameters");
        } catch (IllegalStateException expected) {
            assertEquals("SDK parameters not provided", expected.getMessage());
        }
        assertTrue(glue.maybeGetSdk().isEmpty().blockingGet());

        CoreTestSupport.loadSettings(app, server);

        // Once settings are loaded, the same call succeeds, and the provider's API environment
        // points at the key server's base and account APIs.
        glue.initCredentialsProvider().blockingAwait();
        AllatroBaseCredentialsProvider provider = (AllatroBaseCredentialsProvider) glue.getCredentialsProvider();
        assertEquals(kcs.baseApi(), provider.getAuthConfig().getApiEnvironment().getBaseApi());
        assertEquals(kcs.accountApi(), provider.getAuthConfig().getApiEnvironment().getAccountApi());
    }

    @Test
    public void sdkIsBuiltOnceForTheSignedInGuestWithTheServedClient() throws Exception {
        CoreTestSupport.loadSettings(app, server);
        signIn();

        // The guest must be signed in first; signIn needs the settings loaded before it.
        AllatroMobileSdkWithRx sdk = sdk();

        // A second request returns the same instance, so the SDK is built once and then cached.
        assertSame(sdk, sdk());
        assertEquals("Grace", sdk.getUserInfo().blockingGet().getFirstName());
        // appInstalls is keyed by the install id the SDK reports, so this finds the server's
        // record of this SDK, bound to the guest and tagged with the package name.
        KeyServer.AppInstall install = kcs.appInstalls.get(sdk.getAppInstall().blockingGet());
        assertEquals(guest.id, install.userId);
        assertEquals(app.getPackageName(), install.attributes.get("application_id").getAsString());
    }

    @Test
    public void forcedLogoutWipesTheFlowAndTellsTheScreens() throws Exception {
        CoreTestSupport.loadSettings(app, server);
        signIn();
        AllatroMobileSdkWithRx sdk = sdk();
        // A flow state other than LOGIN is saved, so the reset is visible afterwards.
        glue.getMobileKeyStatePersister().saveState(MobileKeyFlowState.RESERVATION_SELECT);
        // Subscribing before the failure makes sure the signal cannot be missed.
        TestObserver<Object> authNeeded = glue.getAuthNeededSignal().test();
        // With the access token expired and the refresh token revoked, the SDK cannot renew its
        // token, so the next call fails.
        kcs.expireAccessTokens();
        kcs.revokeRefreshTokens();

        try {
            sdk.getUserInfo().blockingGet();
            fail("a call without a valid token succeeded");
        } catch (RuntimeException expected) {
            // The signal can arrive after the exception, so the test waits for it here and then
            // checks that it came exactly once.
            authNeeded.awaitCount(1);
        }

        authNeeded.assertValueCount(1);
        assertEquals(MobileKeyFlowState.LOGIN, glue.getMobileKeyStatePersister().getState().blockingGet());
    }

    @Test
    public void logoutDestroysTheSdkAndItsAppInstall() throws Exception {
        CoreTestSupport.loadSettings(app, server);
        signIn();
        String install = sdk().getAppInstall().blockingGet();

        // Runs on io like the other SDK calls. Afterwards the server no longer has the install,
        // and the flow is back at LOGIN.
        glue.destroySdk().subscribeOn(Schedulers.io()).blockingAwait();

        assertFalse(kcs.appInstalls.containsKey(install));
        assertEquals(MobileKeyFlowState.LOGIN, glue.getMobileKeyStatePersister().getState().blockingGet());
        try {
            glue.getSdk().subscribeOn(Schedulers.io()).blockingGet();
            fail("an SDK without a signed-in guest");
        } catch (RuntimeException expected) {
            // the credentials went with the SDK: the guest signs in again
        }
    }

    @Test
    public void idChecksAreTheKeyServersMatchTasks() throws Exception {
        CoreTestSupport.loadSettings(app, server);
        signIn();
        KeyServer.Hotel hotel = kcs.addHotel("Harbour View");
        kcs.addIdDocument("doc-grace", "Hopper");
        // Taken from the glue after signIn, so it works with the signed-in guest's SDK.
        IdVerificationBackend backend = glue.getIdVerificationBackend();

        // The document's last name matches reservation C-1 and not C-2, which gives EVERYTHING_OK
        // and VERIFICATION_FAILED.
        assertEquals(Status.EVERYTHING_OK, checkLastName(backend, kcs.addReservation(hotel, "C-1", "Grace", "Hopper")));
        assertEquals(Status.VERIFICATION_FAILED, checkLastName(backend, kcs.addReservation(hotel, "C-2", "Grace", "Brewster")));
    }

    /** As the ID result screen's view model runs it (off the main thread). */
    private Status checkLastName(IdVerificationBackend backend, KeyServer.Reservation reservation) {
        // The reservation is assigned to the signed-in guest before the check is requested.
        reservation.owner = guest;
        // The 30 s timeout makes a missing answer fail the test instead of blocking forever.
        return backend.checkLastNameAcuant(reservation.id, "doc-grace").subscribeOn(Schedulers.io())
                .timeout(30, TimeUnit.SECONDS).blockingGet().getResult();
    }

    @Test
    public void mobileKeyEventsGoToAnalytics() throws Exception {
        // the manifest's INTERNET permission, granted on install (Robolectric grants none): without it Analytics keeps no
        // events, and it looks again at a refused permission only a second (device clock) after it last looked
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The device clock moves a day ahead, so any earlier check of the permission is well past
        // its one-second recheck.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        CoreTestSupport.startFirebase();
        // A concurrent map because the listener writes from Analytics' thread while waitUntil
        // reads on the test thread.
        Map<String, Bundle> logged = new ConcurrentHashMap<>();
        // Analytics hands each event it keeps on to its connector's listeners (as to Crashlytics' breadcrumbs)
        FirebaseApp.getInstance().get(AnalyticsConnector.class).registerAnalyticsConnectorListener("crash",
                (id, event) -> logged.put(event.getString("name"), event.getBundle("params")));
        MobileKeyEventHandler events = MobileKeyEventHandler.getInstance();
        // 12 is reported as the value 12 with content type "seconds". The test waits only for the
        // later key_created event, so it relies on both events being passed on in call order.
        events.onKeyCreationTime(12);
        events.onKeyCreated();
        waitUntil(() -> logged.containsKey("mobile_key_key_created"));
        assertEquals(12L, logged.get("mobile_key_time_key_creation").getLong("value"));
        assertEquals("seconds", logged.get("mobile_key_time_key_creation").getString("content_type"));
    }
}
