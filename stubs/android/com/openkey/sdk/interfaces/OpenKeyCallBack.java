// Stands in for the OpenKey SDK (not served): how the SDK answers.
package com.openkey.sdk.interfaces;

import com.openkey.sdk.api.response.session.SessionResponse;

import java.util.ArrayList;

public interface OpenKeyCallBack {
    void sessionResponse(SessionResponse sessionResponse);

    void sessionFailure(String errorDescription, String errorCode);

    void initializationSuccess();

    void initializationFailure(String errorDescription);

    void isKeyAvailable(boolean success, String errorDescription);

    void getOKCandOkModuleMobileKeysResponse(ArrayList<String> availableRooms, boolean isDeviceFound);

    void stopScan(boolean lockOpened, String errorDescription);
}
