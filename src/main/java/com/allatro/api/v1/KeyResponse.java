/*
 * Reply document holding one key resource.
 */
package com.allatro.api.v1;

public class KeyResponse {
    public KeyData data;
}
