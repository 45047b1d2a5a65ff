// Stands in for the ASSA ABLOY mobile keys SDK (not served): the outcome of an opening.
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningStatus {
    SUCCESS,
    REJECTED
}
