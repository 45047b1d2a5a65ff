// Stands in for the ASSA ABLOY mobile keys SDK (not served): the answer of a call to the vendor's backend.
package com.assaabloy.mobilekeys.api;

public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}
