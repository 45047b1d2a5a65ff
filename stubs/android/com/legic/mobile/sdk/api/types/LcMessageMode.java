// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): how an LC message is protected.
package com.legic.mobile.sdk.api.types;

public enum LcMessageMode {
    ENCRYPTED_MACED_FILE_KEYS
}
