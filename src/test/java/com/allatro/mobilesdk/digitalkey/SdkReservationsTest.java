/*
 * Tests how the SDK lists, looks up and imports reservations from the key server, and how hotel
 * settings turn into card and ID requirements. A fresh SDK is signed in before each test, and the
 * server is stopped after each one. Reservations are imported by confirmation number and last
 * name, by loyalty number, and by phone number with a code sent through phone verification. Each
 * import result type has fixed outcomes, such as NotFound or Success, that are compared against
 * their INSTANCE values.
 */
package com.allatro.mobilesdk.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement;
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType;
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState;
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails;
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneReservationImportResult;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class SdkReservationsTest {

    private final AllatroSdkFixture f = new AllatroSdkFixture();
    private AllatroMobileSdkWithRx sdk;

    @Before
    public void signIn() throws Exception {
        sdk = f.signIn().buildSdk();
    }

    @After
    public void stop() {
        f.server.stop();
    }

    @Test
    public void activeReservationsWithTheirHotelAndRoom() {
        KeyServer.Reservation stayed = f.importedReservation("C-100");
        stayed.state = "checked_in";
        // This stay checked in three days ago (3 * 86400 seconds), earlier than the current one,
        // so it is not the most recent.
        stayed.checkIn = Instant.now().minusSeconds(3 * 86400);
        stayed.room = f.hotel.addRoom("204", "openkey_lock");
        KeyServer.Reservation current = f.importedReservation("C-101");
        current.state = "checked_in";
        current.room = f.hotel.addRoom("305", "dormakaba_lock");
        // Imported but neither checked in nor given a room.
        f.importedReservation("C-102");
        // Added for another guest and never imported, so it is missing from the active list, which
        // leaves 3.
        f.kcs.addReservation(f.hotel, "C-103", "Grace", "Hopper").state = "checked_in";

        List<AllatroReservationWithDetails> active = sdk.getActiveReservationsList().blockingGet();
        AllatroReservationWithDetails mostRecent = sdk.getMostRecentCheckedInReservation().blockingGet();

        assertEquals(3, active.size());
        assertEquals(current.id, mostRecent.getId());
        assertEquals("305", mostRecent.getRoom());
        assertEquals(AllatroReservationKeyType.DORMAKABA, mostRecent.getLockType());
        assertTrue(mostRecent.isLockPresent());
        assertEquals("Harbour Hotel", mostRecent.getHotel().getHotelName());
        // The radius is compared with zero tolerance against 1000 m.
        assertEquals(1000.0f, mostRecent.getGeofence().getRadiusM(), 0f);
        // The id is found in the list by confirmation number because the server assigns it.
        AllatroReservationWithDetails noRoom = sdk.getReservationById(active.stream()
                .filter(r -> r.getConfirmationNumber().equals("C-102")).findFirst().get().getId()).blockingGet();
        // Without a room there is no lock type and no geofence.
        assertEquals(AllatroReservationKeyType.NONE, noRoom.getLockType());
        assertNull(noRoom.getGeofence());
        // An unknown id gives an empty result, not an error.
        assertTrue(sdk.getReservationById("unknown").isEmpty().blockingGet());
    }

    @Test
    public void hotelRulesGiveTheCardAndIdRequirements() {
        f.hotel.cardRequired = true;
        f.hotel.cardEntryAllowed = false;
        f.hotel.idVerificationProvider = "incode";
        f.importedReservation("C-200");
        // Both reservations get the same ID rule from the hotel; only the card-on-file flag sets
        // them apart.
        f.importedReservation("C-201").cardOnFile = true;

        List<AllatroReservationWithDetails> active = sdk.getActiveReservationsList().blockingGet();

        for (AllatroReservationWithDetails r : active) {
            // With manual entry denied, the card requirement depends only on whether a card is on
            // file.
            assertEquals(r.getConfirmationNumber().equals("C-200")
                    ? AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED
                    : AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED, r.getCreditCardRequirement());
            assertEquals(IdVerificationRequirement.VALIDATE_INCODE, r.getIdVerificationRequirement());
        }
    }

    @Test
    public void importByConfirmationNumberAndLastName() {
        KeyServer.Reservation reservation = f.kcs.addReservation(f.hotel, "ABC123", "Ada", "Lovelace");

        // The outcomes in order: an unknown number, a wrong last name, then a match with the last
        // name in lower case, so the name comparison ignores case.
        assertEquals(ReservationImportResult.NotFound.INSTANCE, sdk.tryToImportReservation("ZZZ999", "Lovelace").blockingGet());
        assertEquals(ReservationImportResult.LastNameNotMatch.INSTANCE, sdk.tryToImportReservation("ABC123", "Byron").blockingGet());
        ReservationImportResult result = sdk.tryToImportReservation("ABC123", "lovelace").blockingGet();

        AllatroReservationWithDetails imported = ((ReservationImportResult.Success) result).getReservationWithDetails();
        assertEquals(reservation.id, imported.getId());
        assertEquals(AllatroReservationState.RESERVED, imported.getState());
        assertTrue(imported.getCanCheckIn());
        assertFalse(imported.getCanCheckOut());
        assertEquals(AllatroCreditCardRequirement.NOT_REQUIRED, imported.getCreditCardRequirement());
        assertEquals(IdVerificationRequirement.NOT_REQUIRED, imported.getIdVerificationRequirement());
        // A successful import makes the signed-in guest the owner on the server.
        assertEquals(f.guest, reservation.owner);
        assertEquals(1, sdk.getActiveReservationsList().blockingGet().size());
    }

    @Test
    public void importByLoyaltyNumber() {
        f.kcs.addReservation(f.hotel, "L-1", "Ada", "Lovelace").loyaltyNumber = "GOLD-77";
        f.kcs.addReservation(f.hotel, "L-2", "Ada", "Lovelace").loyaltyNumber = "GOLD-77";

        assertEquals(LoyaltyReservationImportResult.NotFound.INSTANCE,
                sdk.tryToImportReservationByLoyaltyNumber("SILVER-1", "Lovelace").blockingGet());
        // A known loyalty number with the wrong last name gives IllegalArguments rather than a
        // name mismatch.
        assertEquals(LoyaltyReservationImportResult.IllegalArguments.INSTANCE,
                sdk.tryToImportReservationByLoyaltyNumber("GOLD-77", "Byron").blockingGet());
        LoyaltyReservationImportResult result = sdk.tryToImportReservationByLoyaltyNumber("GOLD-77", "Lovelace").blockingGet();

        // A match imports every reservation that shares the loyalty number, here both of them.
        assertEquals(2, ((LoyaltyReservationImportResult.Success) result).getReservationsWithDetails().size());
        assertEquals(2, sdk.getActiveReservationsList().blockingGet().size());
    }

    @Test
    public void verifyPhoneThenImportWithTheCode() {
        KeyServer.Reservation reservation = f.kcs.addReservation(f.hotel, "P-1", "Ada", "Lovelace");
        // The stored phone has spaces while the SDK gets the compact form, and the import below
        // still finds the reservation.
        reservation.phone = "+1 555 0199";

        sdk.verifyPhoneNumber("+15550199", AllatroMobileSdkWithRx.PhoneValidationChannel.CALL, Locale.GERMANY).blockingAwait();
        // Each sent verification is an array whose index 1 is the channel, index 2 the language
        // and index 3 the code.
        String[] sent = f.kcs.sentVerifications.get(0);
        assertEquals("call", sent[1]);
        // Locale.GERMANY is sent as its language code, de.
        assertEquals("de", sent[2]);

        assertEquals(PhoneReservationImportResult.IllegalArguments.INSTANCE,
                sdk.tryToImportReservationByPhoneNumber("+15550199", "000000".equals(sent[3]) ? "111111" : "000000", "Lovelace").blockingGet());
        PhoneReservationImportResult result = sdk.tryToImportReservationByPhoneNumber("+15550199", sent[3], "Lovelace").blockingGet();

        List<AllatroReservationWithDetails> imported = ((PhoneReservationImportResult.Success) result).getReservationsWithDetails();
        assertEquals(1, imported.size());
        assertEquals("Harbour Hotel", imported.get(0).getHotel().getHotelName());
    }

    @Test
    public void unknownLanguageAsksForEnglish() {
        sdk.verifyPhoneNumber("+15550199", AllatroMobileSdkWithRx.PhoneValidationChannel.SMS, new Locale("fi")).blockingAwait();

        // The fi locale is sent as en, the language used when the given one is not supported.
        assertEquals("sms", f.kcs.sentVerifications.get(0)[1]);
        assertEquals("en", f.kcs.sentVerifications.get(0)[2]);
    }
}
