/*
 * The data member of CreateNewKeyRequest: resource type plus KeyCreate attributes.
 */
package com.allatro.api.v1;

public class CreateKeyData {
    public String type;
    public KeyCreate attributes;
}
