// Stands in for Acuant's document-instance callback (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.service.listener;

import com.acuant.acuantcommon.model.Error;

public interface CreateInstanceListener {
    void instanceCreated(String instanceId, Error error);
}
