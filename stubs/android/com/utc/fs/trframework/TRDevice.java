// Stands in for the UTC TRFramework behind Onity locks (not served): a lock found by a scan.
package com.utc.fs.trframework;

import java.util.Comparator;

public final class TRDevice {
    final String door;
    private final int rssi;

    TRDevice(String door, int rssi) {
        this.door = door;
        this.rssi = rssi;
    }

    public static Comparator<TRDevice> getRssiComparator(boolean ascending) {
        Comparator<TRDevice> byRssi = Comparator.comparingInt(d -> d.rssi);
        return ascending ? byRssi : byRssi.reversed();
    }

    @Override
    public String toString() {
        return "TRDevice(" + door + ", " + rssi + " dBm)";
    }
}
