/*
 * Request body with a single document id, filled through its setter.
 */
package com.allatro.api.v1;

public class AcuantLastNameVerificationRequest {
    private String documentId;

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }
}
