/*
 * Declares the mobile-key flow's stored state in two kinds: plain flags and the flow step, read
 * and written directly, and reservation data behind Rx types. Reservations go in as the SDK's
 * detailed objects and come out as the local Reservation type. observeAllReservations is a
 * Flowable, a stream of lists, whereas getAllReservations gives one list as a Single.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation;
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Keeps the mobile-key flow's state: where the guest is in the flow, the reservations as last read
 * from the key server, and what the guest stored per reservation (card, ID pictures).
 */
public interface MobileKeyFlowStatePersister {

    /**
     * The steps of the flow, stored by saveState and read back by getState.
     */
    enum MobileKeyFlowState {
        LANDING,
        LOGIN,
        ACCOUNT_CREATION,
        RESERVATION_SELECT
    }

    void saveState(MobileKeyFlowState state);

    Single<MobileKeyFlowState> getState();

    Completable persistReservation(AllatroReservationWithDetails allatroReservation);

    Completable persistReservations(List<AllatroReservationWithDetails> allatroReservations);

    /** Stores exactly these reservations; what was kept for the others is dropped. */
    Completable replaceReservations(List<AllatroReservationWithDetails> allatroReservations);

    /**
     * A Maybe yields zero or one result, so an unknown id can complete without a reservation.
     */
    Maybe<Reservation> getReservation(String reservationId);

    Single<List<Reservation>> getAllReservations();

    Flowable<List<Reservation>> observeAllReservations();

    Completable updateReservation(Reservation reservation);

    /**
     * Overloads the update for the local type and for the SDK's detailed reservation.
     */
    Completable updateReservation(AllatroReservationWithDetails reservation);

    Completable removeReservation(String reservationId);

    /**
     * These flags are plain getters and setters without Rx, so they return at once.
     */
    void saveShouldHideBreadcrumbs(boolean shouldHideBreadcrumbs);

    boolean getShouldHideBreadcrumbs();

    void saveOnboardingIsShownForMainScreen(boolean isShown);

    boolean getOnboardingIsShownForMainScreen();

    void saveOnboardingIsShownForOfflineMode(boolean isShown);

    boolean getOnboardingIsShownForOfflineMode();

    /**
     * Takes a card token with the first six and last four digits and the expiry month and year,
     * not a full card number.
     */
    Completable saveCreditCardToken(String reservationId, String cardToken, String cardType, String first6Digits,
                                    String last4Digits, int expirationMonth, int expirationYear);

    Completable deleteCreditCardToken(String reservationId);

    Completable saveExpeditedCheckInAttempt(String reservationId);

    Single<Boolean> getExpeditedCheckInAttempt(String reservationId);

    Completable saveIdDocumentAttachment(String reservationId, ReservationCapturedIdAttachment attachment);

    Completable saveSelfieFileAttachment(String reservationId, ReservationCapturedIdAttachment attachment);

    /**
     * Returns the reservation's stored attachments in the SDK's check-in attachment map type.
     */
    Single<AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap> getReservationAttachments(String reservationId);

    /** Drops every stored reservation and all that was kept for them, and the flow's settings. */
    Completable wipe();
}
