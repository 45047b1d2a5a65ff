// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): told of file changes from the backend.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;

public interface LegicNeonFileEventListener {
    void backendFileChangedEvent(LegicNeonFile legicFile);

    void backendRequestAddFileDoneEvent(LegicMobileSdkStatus legicStatus);

    void backendRequestRemoveFileDoneEvent(LegicMobileSdkStatus legicStatus);
}
