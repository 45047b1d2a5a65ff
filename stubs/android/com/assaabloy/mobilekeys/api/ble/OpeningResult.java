// Stands in for the ASSA ABLOY mobile keys SDK (not served): the end of a reader connection, with the lock's answer.
package com.assaabloy.mobilekeys.api.ble;

public final class OpeningResult {
    private final OpeningStatus openingStatus;
    private final byte[] statusPayload;

    OpeningResult(OpeningStatus openingStatus, byte[] statusPayload) {
        this.openingStatus = openingStatus;
        this.statusPayload = statusPayload;
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public byte[] getStatusPayload() {
        return statusPayload;
    }
}
