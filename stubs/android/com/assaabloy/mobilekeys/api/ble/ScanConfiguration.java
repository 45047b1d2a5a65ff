// Stands in for the ASSA ABLOY mobile keys SDK (not served): what scanning looks for.
package com.assaabloy.mobilekeys.api.ble;

public final class ScanConfiguration {
    private final RootOpeningTrigger rootOpeningTrigger = new RootOpeningTrigger();
    volatile int[] lockServiceCodes = new int[0];

    public RootOpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    /** Only keys with these card numbers are offered to the locks. */
    public void setLockServiceCodes(int... lockServiceCodes) {
        this.lockServiceCodes = lockServiceCodes;
    }
}
