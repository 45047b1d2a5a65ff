// Stands in for the ASSA ABLOY Mobile Keys SDK's exception (the SDK is not served).
package com.assaabloy.mobilekeys.api;

public class MobileKeysException extends Exception {
    public MobileKeysException(String message) {
        super(message);
    }
}
