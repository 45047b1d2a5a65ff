// Stands in for the ASSA ABLOY mobile keys SDK (not served): a scanned reader (the lock of a door).
package com.assaabloy.mobilekeys.api.ble;

import standin.locks.LockVendors;

public final class Reader {
    final LockVendors.Reader radio;

    Reader(LockVendors.Reader radio) {
        this.radio = radio;
    }

    public boolean isInRange(OpeningType openingType) {
        return radio.rssi >= openingType.minRssi;
    }

    public boolean isInMotionRange() {
        return isInRange(OpeningType.MOTION);
    }

    public boolean isInProximityRange() {
        return isInRange(OpeningType.PROXIMITY);
    }

    public boolean isInSeamlessRange() {
        return isInRange(OpeningType.SEAMLESS);
    }

    public boolean isNfcTapPreferred() {
        return false;
    }

    public boolean readerSupportsOpeningType(OpeningType openingType) {
        // Always true here; the SDK's reader answers from the opening types the lock supports.
        return true;
    }

    public String getName() {
        return radio.door;
    }

    public String address() {
        return Integer.toHexString(radio.door.hashCode());
    }

    public String readerState() {
        return "rssi " + radio.rssi;
    }

    public String getMovement() {
        return "none";
    }

    @Override
    public String toString() {
        return "Reader(" + radio.door + ")";
    }
}
