/*
 * Static helpers that repeat the start the system and the launcher perform, so Robolectric tests
 * can reach a signed-in, configured app. They set up the Firebase and process-lifecycle content
 * providers and load GlobalSettings from the server's brand and property settings documents. They
 * also start the guest's Session and wait for its listener, reset static session and time-zone
 * state, and wait by idling the main looper. Last, they sign the guest in to the key server's
 * OAuth page and pass the code to the glue. The calls need this order: settings before a session
 * or sign-in, because the glue has no SDK parameters until they are parsed.
 */
package com.tornelia.icedroidplus.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import com.allatro.auth.AllatroBaseCredentialsProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import okhttp3.CacheControl;
import org.robolectric.Robolectric;
import standin.KeyServer;
import standin.PropertyServer;
import standin.StandInServer;

/** The start as the system and the launcher do it: the providers, the settings from the property server's brand and
 * property settings documents, the guest's session, and the mobile-key sign-in. */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    /** The default FirebaseApp, with its options from the resources, as the system starts its provider (Robolectric
     * starts none). */
    static void startFirebase() {
        // setupContentProvider creates the provider and calls its onCreate. loadSettings runs this
        // on every settings load.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.tornelia.icedroidplus.firebaseinitprovider");
    }

    /** The process lifecycle (foreground or not), as the system starts its provider. It counts the started activities
     * of the whole test process: a test that sets it up finishes the activities it starts. */
    static void startProcessLifecycle() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.tornelia.icedroidplus.lifecycle-process");
    }

    /** GlobalSettings.init, then the brand's settings and the remote settings fetched and parsed as the launcher does. */
    public static void loadSettings(Context context, StandInServer server) {
        loadSettings(context, server, null);
    }

    /** As above, with the settings document changed by {@code edit} ("key": value pairs replaced or added). */
    static void loadSettings(Context context, StandInServer server, String extraJson) {
        // the screens an earlier test left open (their activities never destroyed) still listen for the texts
        try {
            // sListeners is a static list, so registrations would outlive the test that made them;
            // a missing field ends in IllegalStateException for every caller.
            java.lang.reflect.Field listeners = com.tornelia.icedroidplus.core.utility.IceDescriptions.class.getDeclaredField("sListeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Firebase first, then GlobalSettings.init, then the brand document, then the property
        // document.
        startFirebase();
        GlobalSettings.getInstance().init(context);
        // FORCE_NETWORK skips OkHttp's cache, so each call reads the document the server serves
        // now and not one stored by an earlier test.
        GlobalSettings.getInstance().parseBrandJson(Utility.getIceClient().get(server.baseUrl() + "/settings/brand.json",
                IceClient.JSON, false, CacheControl.FORCE_NETWORK).mResponse);
        ServiceResponse settings = Utility.getIceClient().get(PropertyServer.settingsUrl(server), IceClient.JSON,
                false, CacheControl.FORCE_NETWORK);
        String json = settings.mResponse;
        if (extraJson != null) {
            // Cuts at the last '}' and appends the pairs, so {"a":1} with "b":2 becomes
            // {"a":1,"b":2}. The document must be a non-empty object.
            json = json.substring(0, json.lastIndexOf('}')) + "," + extraJson + "}";
        }
        GlobalSettings.getInstance().parsePropertyJson(json);
    }

    /** Settings from the stand-in's settings document, then the guest's session (guest, texts). */
    static void startSession(Application app, StandInServer server) throws InterruptedException {
        loadSettings(app, server);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A one-element array the lambda can write to; null means the session has not reported
        // yet.
        Boolean[] created = new Boolean[1];
        OnSessionCreatedListener listener = success -> created[0] = success;
        // Added before init so that an early result is caught, and removed afterwards so later
        // sessions do not write here.
        Session.addOnSessionCreatedListener(listener);
        Session.init(app, true, executor, null);
        waitFor(() -> created[0] != null);
        Session.removeOnSessionCreatedListener(listener);
        executor.shutdown();
        // false means the session reported failure, which becomes an AssertionError instead of a
        // test carrying on without a session.
        if (!created[0]) {
            throw new AssertionError("no session");
        }
    }

    /** Leaves no started session and no hotel time zone to the tests that follow (they are static). */
    static void endSession() {
        // Puts back the plain factory, so no substitute Session that a test installed carries
        // over.
        Session.setSessionFactory(Session::new);
        HotelInformation.getInstance().timeZone = null;
        HotelInformation.getInstance().timeZoneOffset = null;
    }

    static void idle() {
        // Runs only the tasks already due; it does not move the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background calls to the stand-in finish meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 s of real time. Each round idles the looper first, so callbacks
        // posted by background work run before the condition is tested, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The guest signs in on the key server's page with the OAuth client of the served settings, and the glue's
     * credentials provider takes the code, as the mobile-key sign-in web view does. */
    static void signIn(IceAllatroGlue glue, KeyServer kcs, String email, String password) throws Exception {
        // Needs the settings loaded, since the provider cannot start without SDK parameters.
        glue.initCredentialsProvider().blockingAwait();
        HttpURLConnection login = (HttpURLConnection) new URL(kcs.accountApi() + "/login").openConnection();
        // The login answers with a redirect to the app's icedroidplus scheme; not following it
        // keeps that Location header readable.
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        String form = "client_id=ice-guest-app&redirect_uri=" + URLEncoder.encode("icedroidplus://oauth", "UTF-8")
                + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        login.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        String location = login.getHeaderField("Location");
        ((AllatroBaseCredentialsProvider) glue.getCredentialsProvider())
                .performAuth(location.substring(location.indexOf('=') + 1)).blockingAwait();
    }
}
