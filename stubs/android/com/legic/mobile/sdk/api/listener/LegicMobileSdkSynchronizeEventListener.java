// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): told of backend synchronizations.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;

public interface LegicMobileSdkSynchronizeEventListener {
    void backendSynchronizeStartEvent();

    void backendSynchronizeDoneEvent(LegicMobileSdkStatus sdkStatus);
}
