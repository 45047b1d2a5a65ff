/*
 * Checks the guest-service calls of a signed-in SDK against the fixture's key server: reading and
 * emailing the folio, turning a service request into a ticket and a message, reading and
 * dismissing offers, and getting a payment gateway token. Every test starts from one imported
 * reservation that signIn sets to checked in with a room. The server is stopped after each test,
 * so no state carries over. Assertions check both what the SDK returns and what the server
 * recorded in its tickets, emails and messages.
 */
package com.allatro.mobilesdk.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allatro.api.v1.ticket.TicketDetailsResponse;
import com.allatro.mobilesdk.digitalkey.api.Folio;
import com.allatro.mobilesdk.digitalkey.api.OfferMessage;
import com.allatro.mobilesdk.digitalkey.api.ServiceRequestMessage;
import com.allatro.mobilesdk.digitalkey.api.ServiceTicketStatus;
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.google.gson.JsonObject;
import com.intelity.mycheck.infrastructure.ClientException;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class GuestServicesTest {

    private final AllatroSdkFixture f = new AllatroSdkFixture();
    private AllatroMobileSdkWithRx sdk;
    private KeyServer.Reservation reservation;

    @Before
    public void signIn() throws Exception {
        sdk = f.signIn().buildSdk();
        reservation = f.importedReservation("GS-1");
        // The state and room make the folio available and give tickets a room number;
        // noFolioBeforeCheckIn uses a second reservation that has neither.
        reservation.state = "checked_in";
        reservation.room = f.hotel.addRoom("512", "openkey_lock");
    }

    @After
    public void stop() {
        f.server.stop();
    }

    @Test
    public void folioAndFolioByEmail() {
        reservation.addCharge(LocalDate.of(2024, 5, 1), "Room", 180.0);
        reservation.addCharge(LocalDate.of(2024, 5, 1), "Minibar", 12.5);
        // These charges give the balance checked below: 180.0 + 12.5 - 100.0 = 92.5.
        reservation.addCharge(LocalDate.of(2024, 5, 2), "Payment", -100.0);

        Folio folio = sdk.getFolio(reservation.id).blockingGet();

        assertEquals(3, folio.getBillItems().size());
        // Index 1 is the minibar line, so bill items keep the order in which the charges were
        // added.
        assertEquals("Minibar", folio.getBillItems().get(1).getItemDescription());
        // The SDK hands out ThreeTenBP dates rather than java.time ones, so the expected value
        // uses the backport type.
        assertEquals(org.threeten.bp.LocalDate.of(2024, 5, 2), folio.getBillItems().get(2).getDate());
        assertEquals(92.5f, folio.getCurrentBalance().getAmount(), 0.001f);
        assertEquals("USD", folio.getCurrentBalance().getCurrencyCode());

        // Emailing the folio opens a ticket on the server and sends an email, and the ticket
        // returned is the first one recorded.
        TicketDetailsResponse ticket = sdk.emailFolio(reservation.id, "ada@mail.example").blockingGet();
        assertEquals(ticket.id, f.kcs.tickets.get(0).get("id").getAsString());
        KeyServer.Email email = f.kcs.sentEmails.get(0);
        assertEquals("ada@mail.example", email.to);
        assertTrue(email.body.contains("Minibar"));
    }

    @Test
    public void noFolioBeforeCheckIn() {
        KeyServer.Reservation upcoming = f.importedReservation("GS-2");

        // A reservation that is only imported, never checked in, gives an empty Maybe rather than
        // an error.
        assertTrue(sdk.getFolio(upcoming.id).isEmpty().blockingGet());
    }

    @Test
    public void expeditedCheckInRequestBecomesATicketAndAMessage() {
        long arrival = Instant.parse("2024-05-01T13:30:00Z").toEpochMilli();

        sdk.requestExpeditedCheckIn(reservation.id, "Arriving early", arrival).blockingGet();

        JsonObject ticket = f.kcs.tickets.get(0);
        assertEquals("expedited_check_in", ticket.get("type").getAsString());
        // The ticket carries the reservation id with its hyphens removed, e.g. a1-b2 becomes a1b2.
        assertEquals(reservation.id.replace("-", ""), ticket.get("reservationId").getAsString());
        assertEquals("Arriving early", ticket.getAsJsonObject("body").get("notes").getAsString());
        // The arrival millis come back as an ISO-8601 UTC instant string, so the round trip gives
        // the same text that was parsed above.
        assertEquals("2024-05-01T13:30:00Z", ticket.getAsJsonObject("body").get("time_window").getAsString());
        assertEquals("Ada Lovelace", ticket.get("guestName").getAsString());
        assertEquals("512", ticket.get("room").getAsString());
        // The state is upper case on the ticket, while the fixture stores it in lower case.
        assertEquals("CHECKED_IN", ticket.get("reservationState").getAsString());
        List<UserMessagesGroup> messages = sdk.getMessagesForReservation(reservation.id).blockingGet();
        // The ticket shows up as the first message group, whose parent is a service-request
        // message holding the same ticket id.
        ServiceRequestMessage update = (ServiceRequestMessage) messages.get(0).getParent();
        assertEquals(ServiceTicketStatus.NEW, update.getServiceTicketStatus());
        assertEquals(ticket.get("id").getAsString(), update.getServiceTicketId());
    }

    @Test
    public void messagesReadAndDismissed() {
        KeyServer.Message spa = f.kcs.addOffer(reservation, "Spa 20% off", Instant.now().plusSeconds(86400));
        // This offer expired an hour ago and is filtered out, which is why only one group comes
        // back.
        f.kcs.addOffer(reservation, "Yesterday's brunch", Instant.now().minusSeconds(3600));

        List<UserMessagesGroup> messages = sdk.getMessagesForReservation(reservation.id).blockingGet();
        assertEquals(1, messages.size());
        OfferMessage offer = (OfferMessage) messages.get(0).getParent();
        assertEquals("Spa 20% off", offer.getMessage());
        assertEquals(0x41, offer.getIconFontCode());
        assertTrue(messages.get(0).hasUnreadMessages());

        // Marking the message read sets read_flag on the server, and the next fetch reports no
        // unread messages. Dismissing it then removes the group entirely.
        sdk.markMessageRead(reservation.id, spa.id, true).blockingAwait();
        assertTrue(spa.json.get("read_flag").getAsBoolean());
        assertFalse(sdk.getMessagesForReservation(reservation.id).blockingGet().get(0).hasUnreadMessages());

        sdk.markMessageDismissed(reservation.id, spa.id, true).blockingAwait();
        assertTrue(sdk.getMessagesForReservation(reservation.id).blockingGet().isEmpty());
    }

    @Test
    public void paymentGatewayTokenOnlyOncePaid() {
        // While the gateway is unpaid, the token call fails with a ClientException carrying HTTP
        // 402.
        try {
            sdk.getPaymentRefreshToken(f.hotel.id).blockingGet();
            fail("the unpaid gateway gave a token");
        } catch (ClientException expected) {
            assertEquals(402, expected.getStatusCode());
        }

        f.kcs.setPaymentGatewayPaid(true);
        AllatroMobileSdkWithRx.PaymentRefreshToken token = sdk.getPaymentRefreshToken(f.hotel.id).blockingGet();

        assertFalse(token.getRefreshToken().isEmpty());
        // The public key comes from the hotel id: pk_ followed by the id without hyphens, e.g. h-1
        // gives pk_h1.
        assertEquals("pk_" + f.hotel.id.replace("-", ""), token.getPublicKey());
    }
}
