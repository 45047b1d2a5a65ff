// Stands in for the Salto JustIN Mobile SDK's exception (the SDK is not served).
package com.saltosystems.justinmobile.sdk.exceptions;

public class JustinException extends Exception {
    public JustinException(String message) {
        super(message);
    }
}
