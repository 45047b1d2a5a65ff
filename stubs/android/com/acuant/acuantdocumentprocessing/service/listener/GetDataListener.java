// Stands in for Acuant's processing-result callback (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.service.listener;

import com.acuant.acuantdocumentprocessing.model.ProcessingResult;

public interface GetDataListener {
    void processingResultReceived(ProcessingResult result);
}
