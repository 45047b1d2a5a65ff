// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): the radio interfaces.
package com.legic.mobile.sdk.api.types;

public enum RfInterface {
    BLE
}
