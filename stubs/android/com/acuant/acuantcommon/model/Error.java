// Stands in for Acuant's error answer (Acuant SDK, not served): a code and its description.
package com.acuant.acuantcommon.model;

public class Error {
    /** The SDK was not set up with accepted credentials. */
    public static final int ERROR_NOT_INITIALIZED = -1;

    public final int errorCode;
    public final String errorDescription;

    public Error(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }
}
