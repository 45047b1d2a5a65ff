/*
 * Key resource: a KeyStatus plus the keyRetrievalUrl string.
 */
package com.allatro.api.v1;

/**
 * A digital key of a reservation.
 */
public class KeyData extends Entity {
    public Attributes attributes;

    public static class Attributes {
        public KeyStatus status;
        public String keyRetrievalUrl;
    }
}
