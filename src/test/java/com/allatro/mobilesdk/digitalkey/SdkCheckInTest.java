/*
 * Tests mobile check-in, check-out and ID matching through the SDK against the key server. Each
 * start call returns a Completable. The outcome is read afterwards from the matching state
 * observable through end, which waits for SUCCESS or ERROR. Hotel settings on the fixture decide
 * what a check-in needs, such as an ID provider or a card. The tests check the reservation record
 * on the server as well as what the SDK reports.
 */
package com.allatro.mobilesdk.digitalkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState;
import com.allatro.mobilesdk.digitalkey.api.TaskState;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachment;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PaymentTypeInformation;

import io.reactivex.Observable;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCheckInTest {

    /**
     * Contents written into the attachment files; the check-in test compares the uploaded bytes
     * with this array.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F'};
    /**
     * Card payment details passed to check-in. The tests check only whether the card ends up on
     * file.
     */
    private static final PaymentTypeInformation.CreditCard CARD =
            new PaymentTypeInformation.CreditCard("tok_visa_42", "visa", null, "4242", 12, 2031);

    private final AllatroSdkFixture f = new AllatroSdkFixture();
    private AllatroMobileSdkWithRx sdk;
    private KeyServer.Reservation reservation;

    @Before
    public void signIn() throws Exception {
        sdk = f.signIn().buildSdk();
        // The room is added to the hotel but not to the reservation; checkInWithIdPhotoAndSelfie
        // shows check-in assigning it.
        f.hotel.addRoom("101", "openkey_lock");
        reservation = f.importedReservation("CI-1");
    }

    @After
    public void stop() {
        f.server.stop();
    }

    private static TaskState end(Observable<TaskState> states) {
        // Intermediate states are filtered out, so blockingFirst returns the first terminal state.
        // timeout turns a task that never ends into a TimeoutException after 20 seconds.
        return states.filter(s -> s == TaskState.SUCCESS || s == TaskState.ERROR).timeout(20, TimeUnit.SECONDS).blockingFirst();
    }

    private CheckInRequestAttachment file(String name, byte[] content) throws Exception {
        // Files go in the app's cache dir so that a file Uri can be built for each attachment.
        File file = new File(f.context.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return new CheckInRequestAttachment(name, Uri.fromFile(file), "image/jpeg");
    }

    @Test
    public void checkInWithIdPhotoAndSelfie() throws Exception {
        f.hotel.idVerificationProvider = "simple-id-capture";
        // The ID photo and the selfie hold the same bytes.
        CheckInRequestAttachmentsMap attachments = new CheckInRequestAttachmentsMap(file("id.jpg", JPEG), file("selfie.jpg", JPEG));

        sdk.startMobileCheckIn(reservation.id, attachments, PaymentTypeInformation.None.INSTANCE).blockingAwait();

        assertEquals(TaskState.SUCCESS, end(sdk.observeMobileCheckInState(reservation.id)));
        assertEquals("checked_in", reservation.state);
        assertEquals(2, reservation.attachments.size());
        // The server stores attachment content in base64, so it is decoded with Android's Base64
        // and must equal the bytes written.
        assertArrayEquals(JPEG, Base64.decode(reservation.attachments.get(0).get("content").getAsString(), Base64.DEFAULT));
        // The SDK reports room 101, the room added in signIn.
        assertEquals("101", sdk.getReservationById(reservation.id).blockingGet().getRoom());
        assertEquals(AllatroReservationState.CHECKED_IN, sdk.getReservationById(reservation.id).blockingGet().getState());
    }

    @Test
    public void checkInFailsWithoutTheIdTheHotelAsksFor() {
        f.hotel.idVerificationProvider = "simple-id-capture";

        // With an ID provider set and no attachments, the task ends in ERROR and the server leaves
        // the reservation in the reserved state.
        sdk.startMobileCheckIn(reservation.id, CheckInRequestAttachmentsMap.EMPTY, PaymentTypeInformation.None.INSTANCE).blockingAwait();

        assertEquals(TaskState.ERROR, end(sdk.observeMobileCheckInState(reservation.id)));
        assertEquals("reserved", reservation.state);
    }

    @Test
    public void cardCheckInIsDeclinedWhileTheGatewayIsUnpaid() {
        f.hotel.cardRequired = true;

        // The card is required but the gateway is unpaid, so the task ends in ERROR and no card
        // goes on file.
        sdk.startMobileCheckIn(reservation.id, CheckInRequestAttachmentsMap.EMPTY, CARD).blockingAwait();

        assertEquals(TaskState.ERROR, end(sdk.observeMobileCheckInState(reservation.id)));
        assertFalse(reservation.cardOnFile);
    }

    @Test
    public void cardCheckInPutsTheCardOnFileOncePaid() {
        f.hotel.cardRequired = true;
        f.kcs.setPaymentGatewayPaid(true);

        sdk.startMobileCheckIn(reservation.id, CheckInRequestAttachmentsMap.EMPTY, CARD).blockingAwait();

        assertEquals(TaskState.SUCCESS, end(sdk.observeMobileCheckInState(reservation.id)));
        assertTrue(reservation.cardOnFile);
    }

    @Test
    public void checkOut() {
        // Check-out runs after a completed check-in; checkOutOfAReservationNotCheckedInFails shows
        // the same call failing without one.
        sdk.startMobileCheckIn(reservation.id, CheckInRequestAttachmentsMap.EMPTY, PaymentTypeInformation.None.INSTANCE).blockingAwait();
        assertEquals(TaskState.SUCCESS, end(sdk.observeMobileCheckInState(reservation.id)));

        sdk.startMobileCheckOut(reservation.id).blockingAwait();

        assertEquals(TaskState.SUCCESS, end(sdk.observeMobileCheckOutState(reservation.id)));
        assertEquals(AllatroReservationState.CHECKED_OUT, sdk.getReservationById(reservation.id).blockingGet().getState());
    }

    @Test
    public void checkOutOfAReservationNotCheckedInFails() {
        sdk.startMobileCheckOut(reservation.id).blockingAwait();

        assertEquals(TaskState.ERROR, end(sdk.observeMobileCheckOutState(reservation.id)));
    }

    @Test
    public void documentNameThenSelfieMatch() throws Exception {
        // The document carries the reservation's last name, so the name match succeeds;
        // documentOfSomeoneElseDoesNotMatch shows a document with another name ending in ERROR.
        f.kcs.addIdDocument("doc-1", "Lovelace");
        File selfie = new File(f.context.getCacheDir(), "selfie.jpg");
        Files.write(selfie.toPath(), JPEG);

        // Each match is awaited on its own status stream, chosen by MatchType, before the next
        // match starts.
        sdk.matchIdLastName(reservation.id, "doc-1").blockingAwait();
        assertEquals(TaskState.SUCCESS, end(sdk.observeMatchIdStatus(reservation.id, MatchType.LAST_NAME)));
        sdk.matchIdSelfie(reservation.id, selfie).blockingAwait();
        assertEquals(TaskState.SUCCESS, end(sdk.observeMatchIdStatus(reservation.id, MatchType.SELFIE)));

        // After both matches the reservation is ID-verified on the server and in the SDK.
        assertTrue(reservation.idVerified);
        assertTrue(sdk.getReservationById(reservation.id).blockingGet().getIdIsVerified());
    }

    @Test
    public void documentOfSomeoneElseDoesNotMatch() {
        f.kcs.addIdDocument("doc-2", "Byron");

        sdk.matchIdLastName(reservation.id, "doc-2").blockingAwait();

        assertEquals(TaskState.ERROR, end(sdk.observeMatchIdStatus(reservation.id, MatchType.LAST_NAME)));
        assertFalse(reservation.idVerified);
    }

    @Test
    public void incodeInterview() {
        f.kcs.addIncodeInterview("interview-ok", true);
        f.kcs.addIncodeInterview("interview-failed", false);

        // The failed interview returns false and the passed one returns true, after which the
        // server marks the reservation ID-verified.
        assertFalse(sdk.verifyIncode(reservation.id, "interview-failed").blockingGet());
        assertTrue(sdk.verifyIncode(reservation.id, "interview-ok").blockingGet());
        assertTrue(reservation.idVerified);
    }
}
