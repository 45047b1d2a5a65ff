// Stands in for the ASSA ABLOY mobile keys SDK (not served): how a door is opened.
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningType {
    PROXIMITY(-70),
    MOTION(-80),
    SEAMLESS(-85),
    APPLICATION_SPECIFIC(-90);

    /** The weakest signal (dBm) at which a reader counts as in range for this way of opening. */
    final int minRssi;

    OpeningType(int minRssi) {
        this.minRssi = minRssi;
    }
}
