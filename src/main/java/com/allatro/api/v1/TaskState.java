/*
 * Without @SerializedName, Gson expects the uppercase constant names in the JSON.
 */
package com.allatro.api.v1;

/**
 * States of a server task.
 */
public enum TaskState {
    PENDING,
    RECEIVED,
    STARTED,
    RETRY,
    SUCCESS,
    FAILURE,
    REVOKED
}
