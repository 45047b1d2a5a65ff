/*
 * Covers the SDK's lifecycle against the key server: registering the app install when the SDK is
 * built, reading the signed-in user, updating the push token, destroying the SDK, and renewing the
 * token or forcing a sign-out when the access token expires. There is no @Before, so each test
 * signs in and builds its own SDK. The server is stopped after each test.
 */
package com.allatro.mobilesdk.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allatro.mobilesdk.digitalkey.api.AllatroUser;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {

    private final AllatroSdkFixture f = new AllatroSdkFixture();

    @After
    public void stop() {
        f.server.stop();
    }

    @Test
    public void buildRegistersTheAppInstallOnceAndReusesIt() throws Exception {
        AllatroMobileSdkWithRx sdk = f.signIn().buildSdk();

        // Building registers exactly one app install for the guest, with push and device
        // attributes and a certificate signing request in PEM form.
        assertEquals(1, f.kcs.appInstalls.size());
        KeyServer.AppInstall install = f.kcs.appInstalls.values().iterator().next();
        assertEquals(f.guest.id, install.userId);
        assertEquals(install.id, sdk.getAppInstall().blockingGet());
        assertEquals("fcm-token-1", install.attributes.get("message_platform_id").getAsString());
        assertEquals("gcm", install.attributes.get("message_platform").getAsString());
        assertEquals("android", install.attributes.get("device_type").getAsString());
        assertEquals(f.context.getPackageName(), install.attributes.get("application_id").getAsString());
        assertTrue(install.attributes.get("certificate_signing_request").getAsString().startsWith("-----BEGIN CERTIFICATE REQUEST-----"));

        // A second build from the same fixture reuses the stored install instead of registering
        // another.
        AllatroMobileSdkWithRx again = f.buildSdk();
        assertEquals(1, f.kcs.appInstalls.size());
        assertEquals(install.id, again.getAppInstall().blockingGet());
    }

    @Test
    public void userInfoIsTheSignedInGuest() throws Exception {
        AllatroUser user = f.signIn().buildSdk().getUserInfo().blockingGet();

        // AllatroUser is compared with equals, so every field must match the guest's record.
        assertEquals(new AllatroUser(f.guest.id, "Ada", "Lovelace", "ada@example.com"), user);
    }

    @Test
    public void pushTokenIsUpdatedOnTheAppInstall() throws Exception {
        AllatroMobileSdkWithRx sdk = f.signIn().buildSdk();

        sdk.updateFcmToken("fcm-token-2").blockingAwait();

        KeyServer.AppInstall install = f.kcs.appInstalls.values().iterator().next();
        assertEquals("fcm-token-2", install.attributes.get("message_platform_id").getAsString());
        // The token update also leaves the install visible, with is_hidden false.
        assertFalse(install.attributes.get("is_hidden").getAsBoolean());
    }

    @Test
    public void destroyRemovesTheAppInstallAndRefusesFurtherCalls() throws Exception {
        AllatroMobileSdkWithRx sdk = f.signIn().buildSdk();
        String firstInstall = sdk.getAppInstall().blockingGet();

        // destroy runs on the io scheduler, as in the other tests that call it.
        Completable.defer(sdk::destroy).subscribeOn(Schedulers.io()).blockingAwait();

        assertTrue(f.kcs.appInstalls.isEmpty());
        try {
            // A destroyed SDK refuses calls with an IllegalStateException whose message mentions
            // destroyed.
            sdk.getUserInfo().blockingGet();
            fail("a destroyed SDK answered");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("destroyed"));
        }
        // Building again after destroy registers a new install, so its id differs from the first
        // one.
        assertNotEquals(firstInstall, f.buildSdk().getAppInstall().blockingGet());
    }

    @Test
    public void expiredAccessTokenIsRenewedAndTheCallRepeated() throws Exception {
        AllatroMobileSdkWithRx sdk = f.signIn().buildSdk();
        f.kcs.expireAccessTokens();

        // Even with the access token expired, the call succeeds and no forced logout is counted,
        // so the SDK renewed the token and repeated the call.
        assertEquals("Ada", sdk.getUserInfo().blockingGet().getFirstName());
        assertEquals(0, f.forcedLogouts.get());
    }

    @Test
    public void refusedRefreshTokenSignsTheGuestOut() throws Exception {
        AllatroMobileSdkWithRx sdk = f.signIn().buildSdk();
        f.kcs.expireAccessTokens();
        f.kcs.revokeRefreshTokens();

        try {
            sdk.getUserInfo().blockingGet();
            fail("a call without a valid token succeeded");
        } catch (RuntimeException expected) {
            assertEquals(1, f.forcedLogouts.get());
        }
        try {
            // After the forced sign-out the credentials hold no token, so getApiToken throws.
            f.credentials.getApiToken();
            fail("tokens were kept after the forced sign-out");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Not signed in"));
        }
    }
}
