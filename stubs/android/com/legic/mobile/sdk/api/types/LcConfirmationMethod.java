// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): how a registration is confirmed.
package com.legic.mobile.sdk.api.types;

public enum LcConfirmationMethod {
    NONE
}
