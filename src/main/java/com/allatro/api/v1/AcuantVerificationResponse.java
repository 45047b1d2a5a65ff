/*
 * Response wrapper whose data carries only an Entity's id and type.
 */
package com.allatro.api.v1;

/**
 * The ID-check task started by a match request (data.id is the task id).
 */
public class AcuantVerificationResponse {
    public Entity data;
}
