// Stands in for the ASSA ABLOY mobile keys SDK (not served): what an opening trigger asks for on a scanned reader.
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningTriggerAction {
    OPEN_PROXIMITY,
    NO_ACTION
}
