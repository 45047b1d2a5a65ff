/*
 * Top-level JSON:API document of a key creation, wrapping CreateKeyData.
 */
package com.allatro.api.v1;

public class CreateNewKeyRequest {
    public CreateKeyData data;
}
