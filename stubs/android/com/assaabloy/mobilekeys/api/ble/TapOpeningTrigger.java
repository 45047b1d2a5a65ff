// Stands in for the ASSA ABLOY mobile keys SDK (not served): opens the door of a reader held close to the phone.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

public class TapOpeningTrigger {
    public TapOpeningTrigger(Context context) {
    }

    public OpeningTriggerAction onScanReceived(Reader reader) {
        return reader != null && reader.isInRange(OpeningType.PROXIMITY) ? OpeningTriggerAction.OPEN_PROXIMITY : OpeningTriggerAction.NO_ACTION;
    }

    /** Scanning with this trigger starts. */
    public void onCreate() {
    }

    /** Scanning with this trigger stops. */
    public void onDestroy() {
    }
}
