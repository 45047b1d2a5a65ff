/*
 * Drives the mobile-key check-in screens through MobileKeyFlowSupport. Each test changes the hotel
 * or the reservation on the server, opens the only reservation and checks what the details screen
 * shows and which calls reach the server. setUp gives the hotel room 101 with an openkey lock and
 * imports reservation HB-500 with check-in now, so the stay is listed. hotelAtNoon moves the hotel
 * into a zone where it is about noon, so the expedited check-in window is decided by the given
 * check-in time alone. Each await polls a condition until it holds, so steps that run on other
 * threads have time to finish.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.mobilekey.creation.CreditCardFragment;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment;

import io.reactivex.schedulers.Schedulers;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CheckInTest {

    /**
     * Created fresh in setUp and stopped in stop, so no screen or server state carries over from
     * one test to the next.
     */
    private MobileKeyFlowSupport flow;
    private KeyServer.Reservation reservation;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
        // The room exists at the hotel but is not yet given to the reservation; check-in takes it
        // from the hotel's free locations.
        flow.f.hotel.addRoom("101", "openkey_lock");
        reservation = flow.f.importedReservation("HB-500");
        reservation.checkIn = Instant.now(); // today in every zone (a stay whose check-in day has passed is not listed)
    }

    @After
    public void stop() {
        flow.stop();
    }

    private String status() {
        return flow.text(R.id.reservationStatusView).toString();
    }

    /** The hotel keeps a zone in which it is about noon now, so "today" and its check-in window don't depend on the clock. */
    private void hotelAtNoon(String checkInTime) {
        int hour = Instant.now().atZone(java.time.ZoneOffset.UTC).getHour();
        // Gives the whole-hour offset from UTC at which it is 12:00, kept in the range -12 to +11.
        // For example, at 15:00 UTC: (12 - 15) + 24 + 12 = 33, 33 % 24 = 9, 9 - 12 = -3, and 15 -
        // 3 = 12. At 03:00 UTC: 9 + 36 = 45, 45 % 24 = 21, 21 - 12 = 9, giving 12.
        int offset = ((12 - hour) + 24 + 12) % 24 - 12;
        // "%+03d" always writes a sign and two digits, so an offset of -3 becomes "GMT-03:00", a
        // custom ID that TimeZone accepts.
        flow.f.hotel.timezone = TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)).getID();
        flow.f.hotel.checkInTime = checkInTime;
        // Check-in is set again to now, so it falls on today in the hotel's new zone.
        reservation.checkIn = Instant.now();
    }

    @Test
    public void detailsShowTheStayAndRefreshFromTheServer() throws Exception {
        reservation.checkIn = Instant.now().plusSeconds(3 * 86400);
        // A check-in three days ahead with check-out two days later gives a stay length of "2". A
        // stay that is not checked in only offers Refresh.
        reservation.checkOut = reservation.checkIn.plusSeconds(2 * 86400);
        flow.openOnlyReservation();
        assertEquals("Harbour Hotel", flow.text(R.id.hotelNameView).toString());
        assertEquals("Ada Lovelace", flow.text(R.id.guestNameView).toString());
        assertEquals("2", flow.text(R.id.stayDurationView).toString());
        assertEquals("Not checked in", status());
        assertEquals("Refresh", flow.text(R.id.actionBtn).toString());

        // the front desk checks the guest in
        reservation.state = "checked_in";
        reservation.room = flow.f.hotel.locations.get(0);
        // The state and room were changed only on the server, so the app shows them only after
        // this Refresh fetches the reservation again.
        flow.click(R.id.actionBtn);

        MobileKeyFlowSupport.await("the checked-in stay", () -> "Checked in".equals(status()));
        assertEquals("101 Guest room", flow.text(R.id.roomNumberView).toString());
        assertEquals("Activate key", flow.text(R.id.actionBtn).toString());
    }

    @Test
    public void mobileCheckInOnceTheTermsAreAccepted() throws Exception {
        flow.openOnlyReservation();
        assertEquals("Check in", flow.text(R.id.actionBtn).toString());
        assertTrue(flow.view(R.id.termsOfStayCheckbox).isShown());

        flow.click(R.id.actionBtn);
        // Tapping before the terms box is ticked must not send the asynchronous check-in request
        // at all.
        assertTrue("no check-in without the terms", flow.f.server.callsTo(".*/async_check_in.*").isEmpty());

        flow.click(R.id.termsOfStayCheckbox);
        flow.click(R.id.actionBtn);

        MobileKeyFlowSupport.await("the checked-in stay and its room", () -> "Checked in".equals(status())
                && "101 Guest room".equals(flow.text(R.id.roomNumberView).toString()));
        assertEquals("checked_in", reservation.state);
    }

    @Test
    public void aCheckInTheHotelRefusesIsReportedAndCanBeSentAgain() throws Exception {
        // With no free location, the hotel refuses the check-in and the reservation stays
        // "reserved".
        flow.f.hotel.locations.clear(); // no room is free
        flow.openOnlyReservation();
        flow.click(R.id.termsOfStayCheckbox);
        flow.click(R.id.actionBtn);

        MobileKeyFlowSupport.await("the failure", () -> flow.shows("Please see the front desk"));
        assertEquals("reserved", reservation.state);

        flow.f.hotel.addRoom("102", "openkey_lock");
        // Once a room is free, the screen offers Check in again. The terms tick is kept, so a
        // single tap sends the request again.
        MobileKeyFlowSupport.await("the check-in offered again", () -> "Check in".equals(flow.text(R.id.actionBtn).toString())
                && flow.view(R.id.termsOfStayCheckbox).isShown());
        assertTrue("the terms stay accepted", ((android.widget.CompoundButton) flow.view(R.id.termsOfStayCheckbox)).isChecked());
        flow.click(R.id.actionBtn);
        MobileKeyFlowSupport.await("the checked-in stay", () -> "Checked in".equals(status()));
    }

    @Test
    public void expeditedCheckInSendsTheArrivalAndNotesOnce() throws Exception {
        reservation.state = "pending";
        // A pending stay with a hotel check-in time of 00:00, which is already past at noon, opens
        // the expedited form with notes and an arrival time.
        hotelAtNoon("00:00");
        flow.openOnlyReservation();
        assertTrue(flow.view(R.id.notesView).isShown());
        assertTrue(flow.view(R.id.checkInTimeView).isShown());
        assertEquals("Arriving early?", flow.text(R.id.reservationDetailsNoticeTitle).toString());

        flow.type(R.id.notesView, "Late flight, please keep the room");
        flow.click(R.id.termsOfStayCheckbox);
        flow.click(R.id.actionBtn);

        // The expedited request reaches the hotel as a single ticket, and that ticket carries the
        // guest's notes.
        MobileKeyFlowSupport.await("the request at the hotel", () -> flow.f.kcs.tickets.size() == 1);
        assertTrue(flow.f.kcs.tickets.get(0).toString(), flow.f.kcs.tickets.get(0).toString().contains("Late flight, please keep the room"));
        // The attempt is read on the io scheduler. Once it is stored, the form is hidden so the
        // request is sent only once.
        MobileKeyFlowSupport.await("the request to be kept", () -> flow.persister().getExpeditedCheckInAttempt(reservation.id).subscribeOn(Schedulers.io()).blockingGet());
        MobileKeyFlowSupport.await("the form to go", () -> !flow.view(R.id.notesView).isShown() && "Refresh".equals(flow.text(R.id.actionBtn).toString()));
    }

    @Test
    public void expeditedCheckInIsNotOfferedBeforeTheHotelsCheckInTime() throws Exception {
        reservation.state = "pending";
        // At about noon, a check-in time of 23:00 has not been reached yet, so the form is not
        // offered and only Refresh is shown.
        hotelAtNoon("23:00");
        flow.openOnlyReservation();

        assertFalse(flow.view(R.id.notesView).isShown());
        assertEquals("Refresh", flow.text(R.id.actionBtn).toString());
    }

    @Test
    public void cardFromTheCardFormIsUsedForCheckIn() throws Exception {
        flow.f.hotel.cardRequired = true;
        // A required card together with a paid payment gateway lets the card form load. The next
        // test leaves the gateway unpaid.
        flow.f.kcs.setPaymentGatewayPaid(true);
        flow.openOnlyReservation();
        assertEquals("Missing", flow.text(R.id.creditCardPrerequisiteStateView).toString());
        // Check-in stays disabled while the required card is missing.
        assertFalse(flow.view(R.id.actionBtn).isEnabled());

        flow.click(R.id.creditCardPanel);
        MobileKeyFlowSupport.await("the card form", () -> flow.top() instanceof CreditCardFragment);
        WebView page = flow.view(R.id.webView);
        MobileKeyFlowSupport.await("the card page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // The card form is a local asset page, loaded with the sandbox environment.
        assertEquals("file:///android_asset/mycheck/card_form.html?environment=sandbox", shadowOf(page).getLastLoadedUrl());
        // the card page (no script runs here) tokenises the typed card as card_form.html does and hands it to the app
        CreditCardFragment.WebAppInterface bridge = (CreditCardFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        assertTrue(bridge.getMyCheckToken() != null && bridge.getMyCheckPublicKey().startsWith("pk_"));
        // Any token text will do here; this one is built from the form's token and a test card
        // number only so it varies with the form's token.
        String token = "tok_" + Integer.toHexString((bridge.getMyCheckToken() + ":4242424242424242").hashCode());
        // Passes the card type, first six digits, last four digits, and the expiry month and year,
        // which the button then shows as "ending 4242".
        bridge.setCreditCardToken(token, "visa", "424242", "4242", 12, 2031);
        MobileKeyFlowSupport.await("the card button", () -> flow.view(R.id.ccButtonPanel).isShown());
        assertEquals("Use card ending 4242", flow.text(R.id.ccButton).toString());
        flow.click(R.id.ccButton);

        MobileKeyFlowSupport.await("the card on the details", () -> flow.top() instanceof ReservationDetailsFragment
                && "Added".equals(flow.text(R.id.creditCardPrerequisiteStateView).toString()) && flow.view(R.id.actionBtn).isEnabled());
        flow.click(R.id.termsOfStayCheckbox);
        flow.click(R.id.actionBtn);

        MobileKeyFlowSupport.await("the checked-in stay", () -> "Checked in".equals(status()));
        // Checking in sends the card, and the server records a card on file for the reservation.
        assertTrue(reservation.cardOnFile);
    }

    @Test
    public void unpaidGatewayGivesNoCardForm() throws Exception {
        flow.f.hotel.cardRequired = true;
        flow.openOnlyReservation();
        flow.click(R.id.creditCardPanel);
        MobileKeyFlowSupport.await("the card form", () -> flow.top() instanceof CreditCardFragment);
        // Waits for the gateway call, then sleeps and lets queued main-thread work run. A page
        // load that the answer would trigger has then had time to happen before the assertions.
        MobileKeyFlowSupport.await("the gateway's answer", () -> !flow.f.server.callsTo(".*/mycheck/.*").isEmpty());
        Thread.sleep(500);
        MobileKeyFlowSupport.idle();

        assertEquals(null, shadowOf((WebView) flow.view(R.id.webView)).getLastLoadedUrl());
        // Without a paid gateway, no page is loaded and the progress bar stays visible.
        assertEquals(View.VISIBLE, flow.view(R.id.progressBar).getVisibility());
        assertFalse(reservation.cardOnFile);
    }
}
