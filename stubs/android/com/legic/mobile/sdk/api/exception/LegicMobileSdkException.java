// Stands in for the LEGIC mobile SDK's exception (the SDK behind dormakaba locks is not served).
package com.legic.mobile.sdk.api.exception;

public class LegicMobileSdkException extends Exception {
    public LegicMobileSdkException(String message) {
        super(message);
    }
}
