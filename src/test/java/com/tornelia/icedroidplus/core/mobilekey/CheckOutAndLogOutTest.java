/*
 * Checks the end of a stay: the folio, check-out and sign-out. setUp makes reservation HB-800
 * checked in to room 310, so the details screen offers check-out. Each flow ends with a
 * confirmation dialog that confirm accepts. The tests then wait for the screen, the server records
 * and the app's stored data to show the result.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister.MobileKeyFlowState;
import com.tornelia.icedroidplus.core.mobilekey.creation.AccountWebViewFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationFolioFragment;

import io.reactivex.schedulers.Schedulers;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CheckOutAndLogOutTest {

    private MobileKeyFlowSupport flow;
    private KeyServer.Reservation reservation;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
        reservation = flow.f.importedReservation("HB-800");
        reservation.state = "checked_in";
        reservation.room = flow.f.hotel.addRoom("310", "openkey_lock");
    }

    @After
    public void stop() {
        flow.stop();
    }

    private static void confirm() {
        // Takes the most recent dialog, presses its positive button and then runs queued
        // main-thread work, so whatever the confirmation starts has begun before the next await.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MobileKeyFlowSupport.idle();
    }

    @Test
    public void folioIsShownEmailedAndTheGuestChecksOut() throws Exception {
        reservation.addCharge(LocalDate.now(), "Room night", 180.0);
        // The two charges add up to 180.0 + 12.5 = 192.50, which is shown as "$192.50" in the
        // folio total.
        reservation.addCharge(LocalDate.now(), "Minibar", 12.5);
        flow.openOnlyReservation();

        flow.click(R.id.checkoutBtn);
        MobileKeyFlowSupport.await("the folio", () -> flow.top() instanceof ReservationFolioFragment && flow.shows("Minibar"));
        assertEquals("$192.50", flow.text(R.id.folioTotalView).toString());
        assertTrue(flow.shows("Room 310"));

        flow.type(R.id.folioEmailEditText, "ada@example.com");
        flow.click(R.id.folioCheckOutBtn);
        confirm();

        MobileKeyFlowSupport.await("the checked-out stay", () -> flow.top() instanceof ReservationDetailsFragment
                && "Checked out".equals(flow.text(R.id.reservationStatusView).toString()));
        assertEquals("checked_out", reservation.state);
        // The folio goes to the address typed in the form, and its body lists the charges.
        assertEquals("ada@example.com", flow.f.kcs.sentEmails.get(0).to);
        assertTrue(flow.f.kcs.sentEmails.get(0).body.contains("Minibar"));
    }

    @Test
    public void logOutSignsTheAppOutAndShowsTheSignInPage() throws Exception {
        MobileKeyFlowActivity activity = flow.openOnlyReservation();
        // Waits for the app's registration at the key server before signing out, so that its later
        // removal shows the sign-out reached the server.
        MobileKeyFlowSupport.await("the app's registration at the key server", () -> !flow.f.kcs.appInstalls.isEmpty());

        // Signing out is a menu item on the flow activity, and it needs the confirmation dialog.
        shadowOf(activity).clickMenuItem(R.id.mobile_key_logout);
        confirm();

        MobileKeyFlowSupport.await("the sign-in page", () -> flow.top() instanceof AccountWebViewFragment);
        MobileKeyFlowSupport.await("the app's registration to go", () -> flow.f.kcs.appInstalls.isEmpty());
        MobileKeyFlowSupport.await("the stays kept in the app to go", () -> flow.persister().getAllReservations()
                .subscribeOn(Schedulers.io()).blockingGet().isEmpty());
        // The SDK's teardown ends after the stays are wiped; the sign-in step is saved once it has.
        MobileKeyFlowSupport.await("the saved step to be sign-in",
                () -> flow.persister().getState().blockingGet() == MobileKeyFlowState.LOGIN);
    }
}
