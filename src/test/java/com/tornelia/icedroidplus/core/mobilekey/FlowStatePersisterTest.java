/*
 * Drives the mobile-key flow-state persister under Robolectric: a checked-in reservation with a
 * room and geofence radius is set up, the glue signs in, and the SDK's active reservations are
 * stored together with a card token, an expedited check-in attempt and a flow step. The test then
 * checks three things: a server refresh keeps what the app added, replacing the reservations with
 * an empty list drops the stay and its attempt, and wipe brings the step back to LANDING. Each
 * test gets a fresh MobileKeyFlowSupport in setUp, which stop tears down.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allatro.auth.AllatroBaseCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister.MobileKeyFlowState;
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState;
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

/** The flow-state persister's public API as the flow's view models and the glue use it, on the key server's reservations. */
@RunWith(RobolectricTestRunner.class)
public class FlowStatePersisterTest {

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
     * Builds the Single inside the callable so a lambda that throws is allowed, runs it on the io
     * scheduler away from the test thread, and blocks for the value; an error is rethrown by
     * blockingGet.
     */
    private static <T> T io(Callable<Single<T>> call) throws Exception {
        return call.call().subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * The Completable counterpart: blocks until the job completes and rethrows any error it ends
     * with.
     */
    private static void run(Completable job) {
        job.subscribeOn(Schedulers.io()).blockingAwait();
    }

    @Test
    public void reservationsCardTokenAndFlowStepAreKeptUntilReplacedOrWiped() throws Exception {
        flow.f.hotel.cardRequired = true;
        KeyServer.Reservation stay = flow.f.importedReservation("HB-900");
        stay.state = "checked_in";
        stay.room = flow.f.hotel.addRoom("12", "openkey_lock");
        stay.room.radiusM = 250f;
        IceAllatroGlue glue = flow.app.getIceAllatroGlue();
        glue.initCredentialsProvider().blockingAwait();
        String redirect = flow.f.signInPage(MobileKeyFlowSupport.APP_CLIENT_ID, MobileKeyFlowSupport.APP_REDIRECT_URL);
        // The sign-in page answers a redirect URL, and everything after its first '=' is passed to
        // performAuth; a redirect ending in "?code=abc" hands over "abc".
        run(((AllatroBaseCredentialsProvider) glue.getCredentialsProvider()).performAuth(redirect.substring(redirect.indexOf('=') + 1)));
        // Waits for the SDK, then for its active reservations; only one stay is set up, so
        // active.get(0) below is that stay.
        List<AllatroReservationWithDetails> active = io(() -> glue.getSdk().flatMap(sdk -> sdk.getActiveReservationsList()));
        MobileKeyFlowStatePersister persister = flow.persister();

        run(persister.replaceReservations(active));
        run(persister.saveCreditCardToken(stay.id, "tok_1", "visa", "411111", "1111", 3, 2030));
        run(persister.saveExpeditedCheckInAttempt(stay.id));
        // saveState gives back nothing to wait on, unlike the Completable saves above.
        persister.saveState(MobileKeyFlowState.RESERVATION_SELECT);
        // a refresh from the server keeps what the guest gave in the app
        run(persister.updateReservation(active.get(0)));

        // toSingle turns an empty result into an error, so a missing reservation fails here
        // instead of giving null.
        Reservation kept = io(() -> persister.getReservation(stay.id).toSingle());
        assertEquals("Harbour Hotel", kept.getHotel().getName());
        assertEquals("12", kept.getRoomNumber());
        assertEquals(250f, kept.getGeofence().getRadiusM(), 0f);
        assertEquals("1111", ((CreditCardState.ManualCcEntryIsSet) kept.getCreditCardState()).getLast4Digits());
        assertTrue(io(() -> persister.getExpeditedCheckInAttempt(stay.id)));
        assertEquals(MobileKeyFlowState.RESERVATION_SELECT, persister.getState().blockingGet());

        // the stay is no longer on the server: it goes with what was kept for it
        run(persister.replaceReservations(Collections.emptyList()));
        // getReservation gives back a Maybe, and blockingGet on an empty Maybe returns null, so
        // null here means the row was removed.
        assertNull(persister.getReservation(stay.id).subscribeOn(Schedulers.io()).blockingGet());
        assertFalse(io(() -> persister.getExpeditedCheckInAttempt(stay.id)));

        run(persister.wipe());
        assertEquals(MobileKeyFlowState.LANDING, persister.getState().blockingGet());
    }
}
