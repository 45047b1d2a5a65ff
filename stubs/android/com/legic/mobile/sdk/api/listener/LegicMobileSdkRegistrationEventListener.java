// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): told of registration steps.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;

public interface LegicMobileSdkRegistrationEventListener {
    void backendRegistrationStartDoneEvent(LegicMobileSdkStatus sdkStatus);

    void backendRegistrationFinishedDoneEvent(LegicMobileSdkStatus sdkStatus);

    void backendUnregisterDoneEvent(LegicMobileSdkStatus sdkStatus);
}
