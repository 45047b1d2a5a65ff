/*
 * Builds the SDK with the key creator factory of every lock vendor, then drives key creation,
 * scanning, unlocking and removal for each lock type against vendor servers installed on the
 * fixture. LockVendors brings lock readers into or out of range. Every scan is an RxJava
 * TestObserver subscribed on the io scheduler. awaitResults pumps the Robolectric main looper
 * until the expected number of UnlockResult values arrives or a timeout passes. stop disposes all
 * collected observers before stopping the server, which ends any scan still running. The tests
 * check the emitted results as well as the key server's records and the vendor registrations.
 */
package com.allatro.mobilesdk.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allatro.mobilesdk.digitalkey.assaabloy.AssaAbloyKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.dormakaba.DormakabaKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.hafele.HafeleKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType;
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock;
import com.allatro.mobilesdk.digitalkey.miwa.MiwaKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.onity.OnityKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.openkey.OpenKeyCreatorFactory;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx;
import com.allatro.mobilesdk.digitalkey.salto.SaltoKeyCreatorFactory;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.KeyServer;
import standin.LockVendorServer;
import standin.device.AndroidKeyStoreProvider;
import standin.locks.LockVendors;

/**
 * Digital keys of every lock type, made, used and given up through the SDK built as IceAllatroGlueImpl builds
 * it, against the key server and the lock SDK stand-ins: a door opens only when its reader is in range and
 * the phone holds a key for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockVendorsTest {

    private final AllatroSdkFixture f = new AllatroSdkFixture();
    /**
     * Every observer made by scan is kept here so that stop can dispose it; otherwise a scan left
     * subscribed would keep running after its test.
     */
    private final List<TestObserver<?>> observers = new ArrayList<>();
    private LockVendorServer vendors;
    private AllatroMobileSdkWithRx sdk;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        // The vendor server attaches to the fixture's server and key server. Its registrations set
        // records each phone enrolled with a vendor backend.
        vendors = LockVendorServer.install(f.server, f.kcs);
        f.signIn();
        // The SDK is built by hand rather than through the fixture so that the list of key creator
        // factories can be passed. The other arguments come from the fixture's signed-in
        // credentials.
        sdk = AllatroMobileSdkWithRx.Companion.build(f.context, f.credentials.getAuthConfig().getApiEnvironment(), f.credentials,
                f.context.getPackageName(), Arrays.asList(new AssaAbloyKeyCreatorFactory(), new DormakabaKeyCreatorFactory(),
                        new SaltoKeyCreatorFactory(), new HafeleKeyCreatorFactory(), new MiwaKeyCreatorFactory(),
                        new OnityKeyCreatorFactory(), new OpenKeyCreatorFactory()),
                false, f.logger, "fcm-token-1", true).blockingGet();
    }

    @After
    public void stop() {
        observers.forEach(TestObserver::dispose);
        f.server.stop();
    }

    @Test
    public void assaAbloy_theEndpointGetsTheKeyAndOnlyItsDoorOpens() throws Exception {
        KeyServer.Reservation r = checkedIn("assa_abloy_lock", "101");
        DigitalKeyWithRx key = createKey(r);

        KeyServer.Key issued = f.kcs.keys.get(key.getKeyId());
        assertEquals("active", issued.status);
        // Exactly one registration exists, written as the lock type and the app install id
        // separated by a space.
        assertEquals(Collections.singleton("assa_abloy_lock " + issued.appInstallId), vendors.registrations);

        TestObserver<UnlockResult> scanning = scan(key.startScanning());
        // With no reader in range the scan emits nothing. Count 0 makes awaitResults wait the full
        // 400 ms and then assert that no value came.
        awaitResults(scanning, 0, 400);
        LockVendors.putInRange("assa_abloy_lock", "102");
        // A reader for another room produces the first result, a failure, because the key does not
        // cover room 102.
        awaitResults(scanning, 1, 10_000);
        LockVendors.putInRange("assa_abloy_lock", "101");
        // awaitResults returns every value so far, so the list holds the earlier failure followed
        // by the success.
        assertEquals(Arrays.asList(UnlockResult.UNLOCK_FAIL, UnlockResult.UNLOCK_SUCCESS), awaitResults(scanning, 2, 10_000));
    }

    @Test
    public void assaAbloy_aRemovedKeyOpensNothing() throws Exception {
        KeyServer.Reservation r = checkedIn("assa_abloy_lock", "101");
        DigitalKeyWithRx key = createKey(r);
        LockVendors.putInRange("assa_abloy_lock", "101");

        sdk.removeDigitalKey(r.id).blockingAwait();

        assertFalse(sdk.hasDigitalKey(r.id).blockingFirst());
        // The reader was in range before removal, yet scanning with the removed key gives a single
        // result that reports the key as revoked.
        assertEquals(Collections.singletonList(UnlockResult.UNLOCK_FAIL_KEY_REVOKED), awaitResults(scan(key.startScanning()), 1, 10_000));
    }

    @Test
    public void dormakaba_theWalletGetsTheKeyFileAndOnlyItsDoorOpens() throws Exception {
        KeyServer.Reservation r = checkedIn("dormakaba_lock", "201");
        DigitalKeyWithRx key = createKey(r);

        KeyServer.Key issued = f.kcs.keys.get(key.getKeyId());
        assertEquals("active", issued.status);
        assertEquals(Collections.singleton("dormakaba_lock " + issued.appInstallId), vendors.registrations);

        TestObserver<UnlockResult> scanning = scan(key.startScanning());
        awaitResults(scanning, 0, 400);
        LockVendors.putInRange("dormakaba_lock", "202");
        awaitResults(scanning, 1, 10_000);
        LockVendors.putInRange("dormakaba_lock", "201");
        assertEquals(Arrays.asList(UnlockResult.UNLOCK_FAIL, UnlockResult.UNLOCK_SUCCESS), awaitResults(scanning, 2, 10_000));
    }

    @Test
    public void dormakaba_aRemovedKeyIsRevokedAndTheNextKeyIsANewFile() throws Exception {
        KeyServer.Reservation r = checkedIn("dormakaba_lock", "201");
        DigitalKeyWithRx removed = createKey(r);
        LockVendors.putInRange("dormakaba_lock", "201");

        sdk.removeDigitalKey(r.id).blockingAwait();
        assertEquals(Collections.singletonList(UnlockResult.UNLOCK_FAIL_KEY_REVOKED), awaitResults(scan(removed.startScanning()), 1, 10_000));

        DigitalKeyWithRx next = createKey(r);
        // A second key for the same reservation gets a new id, and the server keeps both records,
        // so it holds 2 keys.
        assertNotEquals(removed.getKeyId(), next.getKeyId());
        assertEquals(2, f.kcs.keys.size());
        assertEquals(Collections.singletonList(UnlockResult.UNLOCK_SUCCESS), awaitResults(scan(next.startScanning()), 1, 10_000));
    }

    @Test
    public void destroyUnregistersThePhoneFromTheVendorsBackends() throws Exception {
        createKey(checkedIn("assa_abloy_lock", "101"));
        createKey(checkedIn("dormakaba_lock", "201"));
        assertEquals(2, vendors.registrations.size());

        // After destroy runs on io, no vendor registration remains for either lock type.
        sdk.destroy().subscribeOn(Schedulers.io()).blockingAwait();

        assertTrue(vendors.registrations.isEmpty());
    }

    @Test
    public void openKey_theRoomsBecomeLocksAndOpenWhileTheKeyIsValid() throws Exception {
        KeyServer.Reservation r = checkedIn("openkey_lock", "301");
        DigitalKeyWithRx key = createKey(r);

        assertEquals("active", f.kcs.keys.get(key.getKeyId()).status);
        // For this lock type the reservation's room becomes its single lock, named by the room
        // number.
        assertEquals(Collections.singletonList(new AllatroLock("301", AllatroLockType.OPEN_KEY, false, false)),
                sdk.getLocksForReservation(r.id).subscribeOn(Schedulers.io()).blockingGet());

        TestObserver<UnlockResult> scanning = scan(key.startScanningAtLocation("301"));
        // Scanning at location 301 emits a failure even before its reader is in range, unlike the
        // other lock types, where no reader means no result.
        awaitResults(scanning, 1, 10_000);
        LockVendors.putInRange("openkey_lock", "301");
        awaitResults(scanning, 2, 10_000);
        // Revoking the key directly on the server turns the next result into a failure while the
        // reader is still in range.
        f.kcs.keys.get(key.getKeyId()).status = "revoked";
        assertEquals(Arrays.asList(UnlockResult.UNLOCK_FAIL, UnlockResult.UNLOCK_SUCCESS, UnlockResult.UNLOCK_FAIL),
                awaitResults(scanning, 3, 10_000));

        sdk.removeDigitalKey(r.id).blockingAwait();
        // After removal, a fresh scan with the same key object reports the key as revoked.
        assertEquals(Collections.singletonList(UnlockResult.UNLOCK_FAIL_KEY_REVOKED), awaitResults(scan(key.startScanning()), 1, 10_000));
    }

    @Test
    public void onity_theStrongestLockInRangeOpensWhenTheKeyCoversIt() throws Exception {
        DigitalKeyWithRx key = createKey(checkedIn("onity_lock", "401"));
        assertEquals("active", f.kcs.keys.get(key.getKeyId()).status);

        TestObserver<UnlockResult> scanning = scan(key.startScanning());
        awaitResults(scanning, 1, 10_000);
        // putInRange returns the reader so its signal strength can be set. This reader is for a
        // room the key does not cover, so it gives the second failure.
        LockVendors.putInRange("onity_lock", "402").rssi = -50;
        awaitResults(scanning, 2, 10_000);
        // -40 is stronger than -50, so once 401 is in range it is picked over 402, and the key
        // covers it.
        LockVendors.putInRange("onity_lock", "401").rssi = -40;
        assertEquals(Arrays.asList(UnlockResult.UNLOCK_FAIL, UnlockResult.UNLOCK_FAIL, UnlockResult.UNLOCK_SUCCESS),
                awaitResults(scanning, 3, 10_000));
    }

    @Test
    public void saltoHafeleMiwa_theJustinKeyOpensItsDoorOnly() throws Exception {
        // The three lock types share one flow and run in one loop. Room names carry the lock type,
        // so rooms of different types never collide.
        for (String lockType : Arrays.asList("salto_lock", "haefele_lock", "miwa_lock")) {
            DigitalKeyWithRx key = createKey(checkedIn(lockType, lockType + "-501"));
            assertEquals("active", f.kcs.keys.get(key.getKeyId()).status);

            // The wrong room is in range before scanning starts, so the first value is a failure.
            // It is then taken out of range, so the later success can only come from room 501.
            LockVendors.putInRange(lockType, lockType + "-502");
            TestObserver<UnlockResult> scanning = scan(key.startScanning());
            awaitResults(scanning, 1, 10_000);
            LockVendors.takeOutOfRange(lockType, lockType + "-502");
            LockVendors.putInRange(lockType, lockType + "-501");
            // The lock type is the assertion message, so a failure names which type broke.
            assertEquals(lockType, Arrays.asList(UnlockResult.UNLOCK_FAIL, UnlockResult.UNLOCK_SUCCESS), awaitResults(scanning, 2, 10_000));
            // Disposing here leaves the next lock type's scan as the only one running.
            scanning.dispose();
        }
    }

    /** A reservation of the guest, checked in to a room with a lock of the type. */
    private KeyServer.Reservation checkedIn(String lockType, String room) {
        // The confirmation number is built from the room, so each room gives its own reservation,
        // e.g. room 101 gives C-101.
        KeyServer.Reservation r = f.importedReservation("C-" + room);
        r.room = f.hotel.addRoom(room, lockType);
        r.state = "checked_in";
        return r;
    }

    /** Makes the key as the reservation screen does (off the main thread). */
    private DigitalKeyWithRx createKey(KeyServer.Reservation r) throws Exception {
        // Key creation gets up to 30 seconds, longer than the 10 given to scans, and its single
        // value is the key.
        return awaitResults(scan(sdk.getDigitalKey(r.id).toObservable()), 1, 30_000).get(0);
    }

    private <T> TestObserver<T> scan(Observable<T> source) {
        TestObserver<T> observer = source.subscribeOn(Schedulers.io()).test();
        observers.add(observer);
        return observer;
    }

    /** Runs the main looper until the observer has {@code count} values, and for {@code millis} when it should have none. */
    private static <T> List<T> awaitResults(TestObserver<T> observer, int count, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The loop ends when enough values have arrived, an error appears, or the deadline passes.
        // With count 0 it waits for the deadline unless an error comes first.
        while ((count == 0 || observer.valueCount() < count) && observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            // This runs the tasks queued on the main looper, which would otherwise stay pending
            // while this thread loops.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        observer.assertNoErrors();
        // The count must match exactly, so an unexpected extra value also fails.
        assertEquals(count, observer.valueCount());
        return observer.values();
    }
}
