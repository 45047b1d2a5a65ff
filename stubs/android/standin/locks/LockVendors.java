// Stands in for what the lock-vendor SDK stand-ins reach outside the phone: the vendors' backends (the keys the
// key server issued for a device) and the locks (readers) in radio range. The tests and the start say which
// readers are in range; the stand-in server's lock-vendor module installs the backend.
package standin.locks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LockVendors {

    /** The vendors' backends. Owners are device registrations (ASSA ABLOY, LEGIC: the app install), auth codes (OpenKey, Onity) or key ids (JustIN). */
    public interface Backend {
        /** The app install an invitation code or registration token was issued for (now registered), or null. */
        String register(String lockType, String code);

        void unregister(String lockType, String owner);

        /** The keys of a lock type the backend holds for an owner and that are not revoked. */
        List<VendorKey> keys(String lockType, String owner);
    }

    /** A key as a vendor backend holds it. */
    public static final class VendorKey {
        public final String id;
        public final String lockType;
        public final List<String> doors;
        public final Map<String, String> meta;

        public VendorKey(String id, String lockType, List<String> doors, Map<String, String> meta) {
            this.id = id;
            this.lockType = lockType;
            this.doors = doors;
            this.meta = meta;
        }

        public boolean opens(String door) {
            return doors.contains(door);
        }
    }

    /** The reader of a door in range of the phone. */
    public static final class Reader {
        public final String lockType;
        public final String door;
        /** Signal strength in dBm. */
        public volatile int rssi = -60;

        Reader(String lockType, String door) {
            this.lockType = lockType;
            this.door = door;
        }
    }

    /** Told of each reader that comes into range while a scan runs. */
    public interface Arrival {
        void onReader(Reader reader);
    }

    private static final Backend NO_BACKEND = new Backend() {
        public String register(String lockType, String code) {
            return null;
        }

        public void unregister(String lockType, String owner) {
        }

        public List<VendorKey> keys(String lockType, String owner) {
            return Collections.emptyList();
        }
    };
    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lock-radio");
        t.setDaemon(true);
        return t;
    });
    private static final List<Reader> IN_RANGE = new CopyOnWriteArrayList<>();
    private static volatile Backend backend = NO_BACKEND;
    private static volatile int generation;

    private LockVendors() {
    }

    /** A new phone and a new set of vendor backends: the vendor SDK stand-ins forget what they held. */
    public static void reset(Backend newBackend) {
        backend = newBackend;
        IN_RANGE.clear();
        generation++;
    }

    /** Changes with each {@link #reset}: the vendor SDK singletons start afresh when it does. */
    public static int generation() {
        return generation;
    }

    public static Backend backend() {
        return backend;
    }

    public static Reader putInRange(String lockType, String door) {
        Reader reader = new Reader(lockType, door);
        IN_RANGE.add(reader);
        return reader;
    }

    public static void takeOutOfRange(String lockType, String door) {
        IN_RANGE.removeIf(r -> r.lockType.equals(lockType) && r.door.equals(door));
    }

    public static List<Reader> inRange(String lockType) {
        List<Reader> found = new ArrayList<>();
        for (Reader r : IN_RANGE) if (r.lockType.equals(lockType)) found.add(r);
        return found;
    }

    /** Runs a vendor SDK's radio or network work later, on the radio thread. */
    public static Future<?> later(long millis, Runnable work) {
        return RADIO.schedule(work, millis, TimeUnit.MILLISECONDS);
    }

    /** Scans until cancelled, telling of each reader of the lock type that comes into range (again). */
    public static Future<?> watch(String lockType, Arrival arrival) {
        Set<Reader> seen = new HashSet<>();
        // Readers are found by polling the in-range list every 50 ms on the one shared radio
        // thread, not from radio advertisements. A reader that leaves and comes back is reported
        // again, because retainAll drops it from seen.
        return RADIO.scheduleWithFixedDelay(() -> {
            List<Reader> now = inRange(lockType);
            seen.retainAll(now);
            for (Reader r : now) if (seen.add(r)) arrival.onReader(r);
        }, 50, 50, TimeUnit.MILLISECONDS);
    }
}
