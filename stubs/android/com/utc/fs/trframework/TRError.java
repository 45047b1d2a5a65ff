// Stands in for the UTC TRFramework behind Onity locks (not served): an error with its code.
package com.utc.fs.trframework;

public final class TRError {
    private final TRFrameworkError errorCode;
    private final String message;

    TRError(TRFrameworkError errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public TRFrameworkError getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
