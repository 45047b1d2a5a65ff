// Stands in for Acuant's classification of an uploaded document (Acuant SDK, not served): the document type
// and the images ("Light", "Side") it supports.
package com.acuant.acuantdocumentprocessing.model;

import java.util.List;
import java.util.Map;

public class Classification {
    public Type type;

    public static class Type {
        public List<Map<String, Integer>> supportedImages;
    }
}
