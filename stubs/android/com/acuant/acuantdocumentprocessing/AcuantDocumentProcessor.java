// Stands in for Acuant's cloud document processing (Acuant SDK, not served): it works only for an SDK set up
// with accepted credentials, which the stand-in's initializer never gives, so every call answers with the
// not-initialised error.
package com.acuant.acuantdocumentprocessing;

import com.acuant.acuantcommon.initializer.AcuantInitializer;
import com.acuant.acuantcommon.model.Error;
import com.acuant.acuantdocumentprocessing.model.IdData;
import com.acuant.acuantdocumentprocessing.model.IdOptions;
import com.acuant.acuantdocumentprocessing.model.ProcessingResult;
import com.acuant.acuantdocumentprocessing.service.listener.CreateInstanceListener;
import com.acuant.acuantdocumentprocessing.service.listener.GetDataListener;
import com.acuant.acuantdocumentprocessing.service.listener.UploadImageListener;

public final class AcuantDocumentProcessor {

    private AcuantDocumentProcessor() {
    }

    private static Error notInitialized() {
        return AcuantInitializer.isInitialized() ? null : new Error(Error.ERROR_NOT_INITIALIZED, "Acuant SDK is not initialized");
    }

    public static void createInstance(IdOptions options, CreateInstanceListener listener) {
        // The listener runs before the call returns, on the caller's thread; Acuant's processor
        // answers only after its network calls.
        listener.instanceCreated(null, notInitialized());
    }

    public static void uploadImage(String instanceId, IdData data, IdOptions options, UploadImageListener listener) {
        listener.imageUploaded(notInitialized(), null);
    }

    public static void getData(String instanceId, boolean isHealthCard, GetDataListener listener) {
        ProcessingResult result = new ProcessingResult();
        result.error = notInitialized();
        listener.processingResultReceived(result);
    }
}
