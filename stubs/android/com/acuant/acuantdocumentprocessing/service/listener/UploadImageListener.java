// Stands in for Acuant's upload callback (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.service.listener;

import com.acuant.acuantcommon.model.Error;
import com.acuant.acuantdocumentprocessing.model.Classification;

public interface UploadImageListener {
    void imageUploaded(Error error, Classification classification);
}
