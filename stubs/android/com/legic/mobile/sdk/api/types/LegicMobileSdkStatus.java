// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): the outcome of a backend call.
package com.legic.mobile.sdk.api.types;

public final class LegicMobileSdkStatus {
    private final String error;

    private LegicMobileSdkStatus(String error) {
        this.error = error;
    }

    public static LegicMobileSdkStatus ok() {
        return new LegicMobileSdkStatus(null);
    }

    public static LegicMobileSdkStatus failed(String error) {
        return new LegicMobileSdkStatus(error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    @Override
    public String toString() {
        return error == null ? "OK" : "FAILED: " + error;
    }
}
