/*
 * Robolectric tests of the mobile-key reservation screens, driven through MobileKeyFlowSupport
 * against the KeyServer data held in flow.f. Each test seeds reservations on the server, then
 * calls startSignedIn, clicks and types through the screens, and polls with await until the UI
 * settles. The tests cover the sectioned list, where a stay added after start shows only after
 * pullToRefresh, import by confirmation code, the refusal of a booking under another name, and
 * import by phone with a texted or phoned code. A new flow is built before each test and stopped
 * after it, so no test sees another's server data or screens.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationSelectFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByPhoneFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportValidatePhoneFragment;

import java.lang.reflect.Field;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.KeyServer;

/**
 * The tall screen lets the RecyclerView lay out every row as a child, which the row search in the
 * list test needs, since getChildCount only counts rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ReservationsTest {

    /**
     * Created fresh in setUp and stopped in stop, so it is never shared between tests.
     */
    private MobileKeyFlowSupport flow;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
    }

    /**
     * JUnit runs this after every test, including a failing one.
     */
    @After
    public void stop() {
        flow.stop();
    }

    /**
     * Takes the reservation that flow.f.importedReservation gives for the confirmation number and
     * sets its state, a check-in checkInInDays days from now and a two-day stay; for example -3
     * gives a check-in three days ago and a check-out one day ago.
     */
    private KeyServer.Reservation reservation(String confirmation, String state, int checkInInDays) {
        KeyServer.Reservation r = flow.f.importedReservation(confirmation);
        r.state = state;
        // "today" whatever the hour: a stay whose check-in day has passed is listed in no section
        r.checkIn = Instant.now().plusSeconds(checkInInDays * 86400L);
        r.checkOut = r.checkIn.plusSeconds(2 * 86400);
        // Only stays that are checked in or out get a room. Its number is "10" plus the fourth
        // character of the confirmation number, so "HB-1" gives room "101", the text awaited
        // below, and a confirmation number must have at least four characters.
        if (state.equals("checked_in") || state.equals("checked_out")) r.room = flow.f.hotel.addRoom("10" + confirmation.charAt(3), "openkey_lock");
        return r;
    }

    @Test
    public void listShowsTheStaysBySectionRefreshesAndOpensOne() throws Exception {
        // A stay checked in today, one reserved five days ahead and one checked out three days
        // ago, one in each section.
        reservation("HB-1", "checked_in", 0);
        KeyServer.Reservation upcoming = reservation("HB-2", "reserved", 5);
        reservation("HB-3", "checked_out", -3);
        flow.startSignedIn();

        MobileKeyFlowSupport.await("three stays", () -> flow.shows("Room 101") && flow.shows("Not checked in") && flow.shows("Checked out"));
        assertTrue(flow.shows("Upcoming"));
        assertTrue(flow.shows("Checked in"));

        // A second hotel now exists on the server; the final assertEquals checks that the stay
        // added next still belongs to the same hotel as the upcoming one.
        flow.f.kcs.addHotel("Lakeside Inn");
        // Reserved with check-in today, so once the list is refreshed its row offers "Check in".
        KeyServer.Reservation added = reservation("HB-4", "reserved", 0);
        pullToRefresh();
        MobileKeyFlowSupport.await("the new stay", () -> flow.shows("Check in"));

        // Finds the row of the upcoming HB-2 stay by its status text; with several matches the
        // loop keeps the last one.
        RecyclerView list = flow.view(R.id.reservationList);
        View upcomingRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MobileKeyFlowSupport.texts(list.getChildAt(i)).contains("Not checked in")) upcomingRow = list.getChildAt(i);
        }
        assertNotNull(upcomingRow);
        upcomingRow.performClick();
        MobileKeyFlowSupport.await("the details", () -> flow.top() instanceof ReservationDetailsFragment);
        // The details screen fills in the status only after it loads, hence the second wait.
        MobileKeyFlowSupport.await("its stay", () -> "Not checked in".equals(flow.text(R.id.reservationStatusView).toString()));
        assertEquals(added.hotel, upcoming.hotel);
    }

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly, as
     * a finished swipe would. If androidx renames that field, getDeclaredField throws
     * NoSuchFieldException and the test fails.
     */
    private void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(flow.view(R.id.swipeToRefresh))).onRefresh();
    }

    @Test
    public void importByConfirmationNumberOpensTheReservation() throws Exception {
        // The reservation exists on the server with no owner; a successful import makes
        // flow.f.guest its owner.
        KeyServer.Reservation reservation = flow.f.kcs.addReservation(flow.f.hotel, "HB-300", "Ada", "Lovelace");
        flow.startSignedIn();
        // The visible manual import button marks a list with no stays.
        MobileKeyFlowSupport.await("the empty list", () -> flow.view(R.id.manualImportBtn).isShown());
        flow.click(R.id.manualImportBtn);
        flow.click(R.id.importByCodeContainer);
        assertNotNull(flow.fragment(ReservationImportByCodeFragment.class));
        // The form pre-fills the last name from the signed-in account, and the name matches the
        // reservation's, so only the code has to be typed.
        MobileKeyFlowSupport.await("the last name from the account", () -> "Lovelace".equals(flow.text(R.id.lastNameEditText).toString()));

        flow.type(R.id.confirmationCodeEditText, "HB-300");
        flow.click(R.id.importReservationBtn);

        MobileKeyFlowSupport.await("the imported reservation", () -> flow.top() instanceof ReservationDetailsFragment);
        assertEquals(flow.f.guest, reservation.owner);
        MobileKeyFlowSupport.await("its hotel", () -> "Harbour Hotel".equals(flow.text(R.id.hotelNameView).toString()));
    }

    @Test
    public void importOfAnotherGuestsReservationShowsTheImportErrorScreen() throws Exception {
        // The booking is under a name other than the account's, so the server refuses the import
        // and the owner stays null.
        KeyServer.Reservation reservation = flow.f.kcs.addReservation(flow.f.hotel, "HB-301", "Charles", "Babbage");
        flow.startSignedIn();
        MobileKeyFlowSupport.await("the empty list", () -> flow.view(R.id.manualImportBtn).isShown());
        flow.click(R.id.manualImportBtn);
        flow.click(R.id.importByCodeContainer);
        // Here the enabled import button signals that the account's last name has been filled in.
        MobileKeyFlowSupport.await("the last name from the account", () -> flow.view(R.id.importReservationBtn).isEnabled());
        flow.type(R.id.confirmationCodeEditText, "HB-301");
        flow.click(R.id.importReservationBtn);

        MobileKeyFlowSupport.await("the error screen", () -> flow.top() instanceof MobileKeyInfoScreen);
        assertEquals("Reservation not found", flow.text(R.id.title).toString());
        assertEquals(null, reservation.owner);
        // The error screen's action button leads back to the reservation list.
        flow.click(R.id.button_action);
        MobileKeyFlowSupport.await("the list again", () -> flow.top() instanceof ReservationSelectFragment);
    }

    @Test
    public void importByPhoneWithTheTextedCode() throws Exception {
        KeyServer.Reservation reservation = flow.f.kcs.addReservation(flow.f.hotel, "HB-400", "Ada", "Lovelace");
        // The phone number the guest types must match this one for a code to be sent.
        reservation.phone = "+1 555 0199";
        flow.startSignedIn();
        MobileKeyFlowSupport.await("the empty list", () -> flow.view(R.id.manualImportBtn).isShown());
        flow.click(R.id.manualImportBtn);
        flow.click(R.id.importByPhoneContainer);
        assertNotNull(flow.fragment(ReservationImportValidatePhoneFragment.class));
        MobileKeyFlowSupport.await("the last name from the account", () -> "Lovelace".equals(flow.text(R.id.lastNameEditText).toString()));
        flow.type(R.id.phoneNumberEditText, "+1 555 0199");
        flow.click(R.id.importReservationBtn);

        // Waits for both the code-step fragment and its input field, since the field may not exist
        // yet when the fragment is added.
        MobileKeyFlowSupport.await("the code step", () -> flow.fragment(ReservationImportByPhoneFragment.class) != null
                && flow.view(R.id.phoneNumberConfirmationEditText) != null);
        // Each entry of sentVerifications is read here as the channel at index 1 and the code at
        // index 3.
        String[] sent = flow.f.kcs.sentVerifications.get(0);
        assertEquals("sms", sent[1]);
        // the SMS consent screen of Play services hands the text message back
        Intent sms = new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Your Harbour Hotel code: " + sent[3]);
        flow.fragment(ReservationImportByPhoneFragment.class).onActivityResult(2, Activity.RESULT_OK, sms);
        // The fragment pulls the code out of the message text and puts it into the code field.
        MobileKeyFlowSupport.await("the code from the text", () -> sent[3].equals(flow.text(R.id.phoneNumberConfirmationEditText).toString()));
        flow.click(R.id.importReservationBtn);

        MobileKeyFlowSupport.await("the imported reservation", () -> flow.top() instanceof ReservationDetailsFragment);
        assertEquals(flow.f.guest, reservation.owner);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        KeyServer.Reservation reservation = flow.f.kcs.addReservation(flow.f.hotel, "HB-401", "Ada", "Lovelace");
        reservation.phone = "+1 555 0198";
        flow.startSignedIn();
        MobileKeyFlowSupport.await("the empty list", () -> flow.view(R.id.manualImportBtn).isShown());
        flow.click(R.id.manualImportBtn);
        flow.click(R.id.importByPhoneContainer);
        MobileKeyFlowSupport.await("the last name from the account", () -> "Lovelace".equals(flow.text(R.id.lastNameEditText).toString()));
        flow.type(R.id.phoneNumberEditText, "+1 555 0198");
        // Picks the voice-call channel instead of SMS, as the "call" entry in sentVerifications
        // confirms.
        flow.click(R.id.callChannelButton);
        flow.click(R.id.importReservationBtn);
        MobileKeyFlowSupport.await("the code step", () -> flow.fragment(ReservationImportByPhoneFragment.class) != null
                && flow.view(R.id.phoneNumberConfirmationEditText) != null);
        assertEquals("call", flow.f.kcs.sentVerifications.get(0)[1]);

        // Types a code sure to differ from the one sent: "111111" if the sent code is "000000",
        // otherwise "000000".
        flow.type(R.id.phoneNumberConfirmationEditText, "000000".equals(flow.f.kcs.sentVerifications.get(0)[3]) ? "111111" : "000000");
        flow.click(R.id.importReservationBtn);

        MobileKeyFlowSupport.await("the refusal", () -> flow.shows("This code is not valid"));
        assertEquals(null, reservation.owner);
        // The screen stays on the code step; the details never open.
        assertFalse(flow.top() instanceof ReservationDetailsFragment);
    }
}
