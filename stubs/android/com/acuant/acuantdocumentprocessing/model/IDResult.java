// Stands in for the fields Acuant read from a document (Acuant SDK, not served).
package com.acuant.acuantdocumentprocessing.model;

import java.util.List;

public class IDResult extends ProcessingResult {
    public Fields fields;

    public static class Fields {
        public List<DataField> dataFieldReferences;
    }

    public static class DataField {
        public String key;
        public String type;
        public String value;
    }
}
