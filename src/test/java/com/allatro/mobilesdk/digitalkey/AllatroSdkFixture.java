/*
 * Sets up an OAuth-protected key server with one guest, one hotel and a registered client, plus a
 * credentials provider configured against it. Tests call signIn to log the guest in through the
 * account server's login form and pass the resulting code to the provider. They then call buildSdk
 * to get a built SDK, and importedReservation adds bookings owned by the guest. appLog and
 * forcedLogouts record what the SDK reports through its logger and logout callback, for
 * assertions.
 */
package com.allatro.mobilesdk.digitalkey;

import android.content.Context;

import com.allatro.android.logger.Logger;
import com.allatro.auth.AllatroAuthConfiguration;
import com.allatro.auth.AllatroBaseCredentialsProvider;
import com.allatro.auth.CredentialsProviderFactory;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.robolectric.RuntimeEnvironment;

import standin.KeyServer;
import standin.StandInServer;

/**
 * The key-server stand-in with one guest account and one hotel, and the SDK built for it as
 * IceAllatroGlueImpl builds it (its credentials provider from CredentialsProviderFactory, a CustomEnvironment).
 */
public final class AllatroSdkFixture {
    public static final String CLIENT_ID = "ice-app";
    public static final String CLIENT_SECRET = "ice-secret";
    public static final String REDIRECT_URL = "https://ice.example/oauth/done";

    /**
     * Field initializers run in declaration order before the constructor body. So the server, key
     * server, guest and hotel exist when the constructor runs, and so does logger even though it
     * is declared below.
     */
    public final StandInServer server = StandInServer.start();
    public final KeyServer kcs = KeyServer.install(server);
    public final KeyServer.Guest guest = kcs.addGuest("ada@example.com", "pw-1815", "Ada", "Lovelace");
    public final KeyServer.Hotel hotel = kcs.addHotel("Harbour Hotel");
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is prefixed D, I, W or E by level. A copy-on-write list lets SDK threads add
     * entries while a test iterates.
     */
    final List<String> appLog = new CopyOnWriteArrayList<>();
    final AtomicInteger forcedLogouts = new AtomicInteger();
    final AllatroBaseCredentialsProvider credentials;

    public AllatroSdkFixture() {
        kcs.addOAuthClient(CLIENT_ID, CLIENT_SECRET);
        credentials = CredentialsProviderFactory.createProvider(context, () -> {
            // Counts forced logouts. Unit.INSTANCE is returned because a Java lambda standing in
            // for a Kotlin function must return Unit.
            forcedLogouts.incrementAndGet();
            return Unit.INSTANCE;
        }, new AllatroAuthConfiguration(CLIENT_ID, CLIENT_SECRET, REDIRECT_URL,
                new CustomEnvironment(kcs.baseApi(), kcs.accountApi())), false, logger);
    }

    final Logger logger = new Logger() {
        @Override
        public void debug(String message) {
            appLog.add("D " + message);
        }

        @Override
        public void info(String message) {
            appLog.add("I " + message);
        }

        @Override
        public void warning(String message) {
            appLog.add("W " + message);
        }

        @Override
        public void error(String message) {
            appLog.add("E " + message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            appLog.add("E " + message + ": " + throwable);
        }
    };

    /** Signs the guest in on the account server's page, as the sign-in web view does, and hands the code on. */
    AllatroSdkFixture signIn() throws Exception {
        String location = signInPage(CLIENT_ID, REDIRECT_URL);
        // Passes everything after the first '=' of the redirect, so a Location ending in ?code=abc
        // yields abc. blockingAwait blocks until the provider finishes and rethrows its error.
        credentials.performAuth(location.substring(location.indexOf('=') + 1)).blockingAwait();
        return this;
    }

    /** The guest's sign-in on the account server's page for this client; returns where the page redirects to. */
    public String signInPage(String clientId, String redirectUrl) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(kcs.accountApi() + "/login").openConnection();
        // Redirects are not followed, so the 3xx answer stays readable and its Location header can
        // be returned. setDoOutput makes the request a POST.
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        String form = "client_id=" + clientId + "&redirect_uri=" + URLEncoder.encode(redirectUrl, "UTF-8")
                + "&email=" + URLEncoder.encode(guest.email, "UTF-8") + "&password=pw-1815";
        login.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading a header sends the request and waits for the response.
        return login.getHeaderField("Location");
    }

    AllatroMobileSdkWithRx buildSdk() {
        return AllatroMobileSdkWithRx.Companion.build(context, credentials.getAuthConfig().getApiEnvironment(), credentials,
                context.getPackageName(), Collections.emptyList(), false, logger, "fcm-token-1", true).blockingGet();
    }

    /** A reservation of the guest, already imported into the app, with a room that has a lock. */
    public KeyServer.Reservation importedReservation(String confirmation) {
        KeyServer.Reservation reservation = kcs.addReservation(hotel, confirmation, guest.firstName, guest.lastName);
        reservation.owner = guest;
        return reservation;
    }
}
