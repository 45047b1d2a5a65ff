/*
 * Exercises key status calls on an SDK built without lock vendor key creators, so asking for a key
 * ends in NotSupportedKeyType, which names the lock type. The first test takes a reservation from
 * having no key, through status sync and the lock list, to removal. The second waits for the
 * failure's log to reach the server, then checks the log's name and content.
 */
package com.allatro.mobilesdk.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType;
import com.allatro.mobilesdk.digitalkey.internal.NotSupportedKeyType;
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;

/**
 * Key status with no lock vendor given to the SDK (the vendors' key creators come with the lock vendors):
 * key creation is refused, and the failure's log is uploaded. Calls run on the io scheduler, as the app makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStatusAndLogsTest {

    private final AllatroSdkFixture f = new AllatroSdkFixture();
    private AllatroMobileSdkWithRx sdk;
    private KeyServer.Reservation reservation;

    @Before
    public void signIn() throws Exception {
        sdk = f.signIn().buildSdk();
        reservation = f.importedReservation("K-1");
        reservation.state = "checked_in";
        reservation.room = f.hotel.addRoom("707", "openkey_lock");
    }

    @After
    public void stop() {
        f.server.stop();
    }

    @Test
    public void keyStatusAndLocksOfAReservationWithoutAKey() {
        assertFalse(sdk.hasDigitalKey(reservation.id).blockingFirst());
        // ignoreElement turns the Single into a Completable, whose blockingGet returns the error
        // instead of throwing it, so the next line can read the failure's lock type.
        Throwable error = Single.defer(() -> sdk.getDigitalKey(reservation.id)).subscribeOn(Schedulers.io()).ignoreElement().blockingGet();
        assertEquals(AllatroLockType.OPEN_KEY, ((NotSupportedKeyType) error).getLockType());
        // Syncing the status of a reservation that has no key still completes without error.
        Completable.defer(() -> sdk.synchronizeKeyStatus(reservation.id)).subscribeOn(Schedulers.io()).blockingAwait();

        List<AllatroLock> locks = Single.defer(() -> sdk.getLocksForReservation(reservation.id)).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, locks.size());
        // The lock is named by the room's id, not its number, and that one lock is the default at
        // the location.
        assertEquals(reservation.room.id, locks.get(0).getLockName());
        assertEquals(AllatroLockType.OPEN_KEY, locks.get(0).getLockType());
        assertTrue(locks.get(0).isDefaultLockAtLocation());
        // Locks are known, yet the server never issued a key.
        assertTrue(f.kcs.keys.isEmpty());

        sdk.removeDigitalKey(reservation.id).blockingAwait();
        try {
            // After removal the lock lookup fails with NoSuchElementException, which counts as the
            // expected outcome.
            Single.defer(() -> sdk.getLocksForReservation(reservation.id)).subscribeOn(Schedulers.io()).blockingGet();
            fail("the removed reservation still has locks");
        } catch (NoSuchElementException expected) {
            assertFalse(sdk.hasDigitalKey(reservation.id).blockingFirst());
        }
    }

    @Test
    public void logOfAFailedKeyCreationIsUploaded() throws Exception {
        // the failure forces a log upload
        assertTrue(Single.defer(() -> sdk.getDigitalKey(reservation.id)).subscribeOn(Schedulers.io()).ignoreElement().blockingGet() instanceof NotSupportedKeyType);

        // The upload happens in the background after the error. The loop polls every 100 ms for at
        // most 100 rounds, about ten seconds, and stops as soon as a log arrives.
        for (int i = 0; i < 100 && f.kcs.uploadedLogs.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, f.kcs.uploadedLogs.size());
        String name = f.kcs.uploadedLogs.keySet().iterator().next();
        String log = f.kcs.uploadedLogs.get(name);
        // The log name is the platform, the guest id and sdk joined by hyphens, followed by a
        // further part.
        assertTrue(name.startsWith("android-" + f.guest.id + "-sdk-"));
        assertTrue(log.contains("Error during digital key creation"));
        assertTrue(log.contains("reservationId=" + reservation.id));
        assertTrue(log.contains("[" + f.context.getPackageName() + "]"));
        // The same error also reaches the app logger at error level, recorded with an E prefix.
        assertTrue(f.appLog.stream().anyMatch(line -> line.startsWith("E ") && line.contains("Error during digital key creation")));
    }
}
