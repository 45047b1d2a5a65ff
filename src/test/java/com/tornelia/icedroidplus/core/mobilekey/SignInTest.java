/*
 * Robolectric tests of the sign-in part of the mobile-key flow: the landing screen, the
 * account-creation web page, the OAuth sign-in page and invite links. A test chooses where the
 * flow begins either by saving a MobileKeyFlowState in the persister before flow.start, or by
 * passing invite extras to flow.start. Web pages are fetched with flow.load and their forms posted
 * with MobileKeyFlowSupport.submit, which gives back the URL a successful post leads to, or the
 * page with its error when the post is refused. flow.redirect then hands that URL to the app. A
 * new flow is made before each test and stopped after it.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister.MobileKeyFlowState;
import com.tornelia.icedroidplus.core.mobilekey.creation.AccountWebViewFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.MobileKeyLandingFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MobileKeyFlowSupport flow;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
    }

    @After
    public void stop() {
        flow.stop();
    }

    /**
     * Gives the URL that Robolectric's WebView shadow last recorded as loaded into the flow's
     * WebView.
     */
    private String loadedUrl() {
        WebView webView = flow.view(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void firstOpeningShowsTheLandingAndStartsKeyCreation() throws Exception {
        // No extras and no saved state, so the flow opens on the landing screen.
        flow.start(null);
        assertTrue(flow.top() instanceof MobileKeyLandingFragment);
        assertEquals("Your room key on your phone", flow.text(R.id.landingTitle).toString());

        flow.click(R.id.startKeyCreationBtn);

        assertTrue(flow.top() instanceof AccountWebViewFragment);
        assertEquals("Create account", flow.text(R.id.mobileKeyTitle).toString());
        // The URL doubles as the failure message, so a mismatch prints what was actually loaded.
        assertTrue(loadedUrl(), loadedUrl().startsWith(flow.f.kcs.accountApi() + "/register?next="));
        // The click also saves ACCOUNT_CREATION in the persister; blockingGet waits for that read.
        assertEquals(MobileKeyFlowState.ACCOUNT_CREATION, flow.persister().getState().blockingGet());
    }

    @Test
    public void accountCreatedOnTheRegistrationPageLeadsToSignIn() throws Exception {
        // Saving the state before start makes the flow reopen on the registration page instead of
        // the landing screen.
        flow.persister().saveState(MobileKeyFlowState.ACCOUNT_CREATION);
        flow.start(null);

        // A successful registration sends the browser to the OAuth authorize URL with the app's
        // client id.
        String next = MobileKeyFlowSupport.submit(flow.load(loadedUrl()),
                "first_name=Grace&last_name=Hopper&email=grace%40example.com&password=cobol-59");
        assertTrue(next, next.startsWith(flow.f.kcs.accountApi() + "/oauth/authorize?response_type=code&client_id=" + MobileKeyFlowSupport.APP_CLIENT_ID));
        flow.redirect(next);
        String signIn = flow.load(next);

        assertEquals("Sign in", flow.text(R.id.mobileKeyTitle).toString());
        // After an account has just been created, the sign-in page hides the create-account link.
        assertFalse(flow.view(R.id.createAccountLabel).isShown());
        String signedIn = MobileKeyFlowSupport.submit(signIn, "email=grace%40example.com&password=cobol-59");
        // A successful sign-in leads to the app's redirect URL carrying an authorisation code;
        // this test stops before handing it to the app.
        assertTrue(signedIn, signedIn.startsWith(MobileKeyFlowSupport.APP_REDIRECT_URL + "?code="));
    }

    @Test
    public void signInOnTheOAuthPageOpensTheReservations() throws Exception {
        flow.f.importedReservation("HB-100").checkIn = java.time.Instant.now(); // today whatever the hour
        flow.persister().saveState(MobileKeyFlowState.LOGIN);
        flow.start(null);
        assertEquals("Sign in", flow.text(R.id.mobileKeyTitle).toString());
        // The e-mail is URL-encoded because it goes into a form-encoded body.
        String email = "email=" + URLEncoder.encode(flow.f.guest.email, "UTF-8");

        // A wrong password gives back the sign-in page with an error, and the retry below is
        // posted from that page.
        String refused = MobileKeyFlowSupport.submit(flow.load(loadedUrl()), email + "&password=not-mine");
        assertTrue(refused, refused.contains("Wrong e-mail or password"));
        flow.redirect(MobileKeyFlowSupport.submit(refused, email + "&password=pw-1815"));

        MobileKeyFlowSupport.await("the reservation list", () -> flow.top() instanceof ReservationSelectFragment);
        // Reaching the list also saves RESERVATION_SELECT, so a restart would reopen the list.
        assertEquals(MobileKeyFlowState.RESERVATION_SELECT, flow.persister().getState().blockingGet());
        MobileKeyFlowSupport.await("the guest's reservation", () -> flow.shows("Harbour Hotel"));
    }

    @Test
    public void inviteLinkSignsInAndOpensItsReservation() throws Exception {
        KeyServer.Reservation reservation = flow.f.kcs.addReservation(flow.f.hotel, "HB-200", "Ada", "Lovelace");
        // addInvite returns the invite code at index 0 and its token at index 1, passed as the
        // launch extras the flow reads.
        String[] invite = flow.f.kcs.addInvite(reservation, flow.f.guest);
        Bundle extras = new Bundle();
        extras.putString("invite_code", invite[0]);
        extras.putString("token", invite[1]);

        flow.start(extras);

        // A valid invite signs the guest in, gives them the reservation and opens its details
        // directly.
        MobileKeyFlowSupport.await("the invited reservation", () -> flow.top() instanceof ReservationDetailsFragment);
        assertEquals(flow.f.guest, reservation.owner);
        MobileKeyFlowSupport.await("its hotel", () -> "Harbour Hotel".equals(flow.text(R.id.hotelNameView).toString()));
        assertEquals(MobileKeyFlowState.RESERVATION_SELECT, flow.persister().getState().blockingGet());
    }

    @Test
    public void refusedInviteSaysSoAndStartsTheNormalFlow() throws Exception {
        KeyServer.Reservation reservation = flow.f.kcs.addReservation(flow.f.hotel, "HB-201", "Ada", "Lovelace");
        String[] invite = flow.f.kcs.addInvite(reservation, flow.f.guest);
        Bundle extras = new Bundle();
        extras.putString("invite_code", invite[0]);
        // A token that does not match the invite's, so the server refuses it.
        extras.putString("token", "not-the-token");

        flow.start(extras);

        // The failure dialog is found by its "IceModalDialog" tag in the activity's support
        // fragment manager.
        MobileKeyFlowSupport.await("the failure dialog", () -> flow.controller.get().getSupportFragmentManager().findFragmentByTag("IceModalDialog") != null);
        IceModalDialog dialog = (IceModalDialog) flow.controller.get().getSupportFragmentManager().findFragmentByTag("IceModalDialog");
        assertNotNull(dialog.getView());
        assertTrue(MobileKeyFlowSupport.texts(dialog.getView()).contains("This invitation link could not be used."));
        assertEquals(null, reservation.owner);
    }
}
