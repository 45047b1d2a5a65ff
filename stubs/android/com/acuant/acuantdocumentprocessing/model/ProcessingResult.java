// Stands in for the result of Acuant's document processing (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.model;

import com.acuant.acuantcommon.model.Error;

public class ProcessingResult {
    public Error error;
}
