/*
 * Task lifecycle values, with a separate state for a task that is still running after a long time.
 */
package com.allatro.mobilesdk.digitalkey.api

/**
 * Progress of a mobile check-in, check-out or ID check as the guest sees it.
 */
enum class TaskState {
    NOT_STARTED,
    IN_PROGRESS,
    IN_PROGRESS_FOR_LONG_TIME,
    SUCCESS,
    ERROR
}
