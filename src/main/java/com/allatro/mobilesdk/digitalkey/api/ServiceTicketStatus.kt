/*
 * Lifecycle of a guest service request, ending as completed or canceled.
 */
package com.allatro.mobilesdk.digitalkey.api

/**
 * State of a guest's service request.
 */
enum class ServiceTicketStatus {
    NEW,
    IN_PROGRESS,
    COMPLETED,
    CANCELED
}
