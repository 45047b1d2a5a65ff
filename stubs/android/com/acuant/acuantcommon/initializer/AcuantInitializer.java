// Stands in for Acuant's SDK set-up (Acuant SDK, not served): the credential check is the vendor's licence
// check, so this stand-in refuses every credential and the SDK stays uninitialised.
package com.acuant.acuantcommon.initializer;

import android.content.Context;
import com.acuant.acuantcommon.model.Credential;
import com.acuant.acuantcommon.model.Error;

public final class AcuantInitializer {

    private AcuantInitializer() {
    }

    /** Checks the credentials; the error that refuses them, or null once the SDK is ready (never here). */
    public static Error initialize(Context context, Credential credential) {
        return new Error(Error.ERROR_NOT_INITIALIZED, "Acuant credentials were refused");
    }

    public static boolean isInitialized() {
        return false;
    }
}
