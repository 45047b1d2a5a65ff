package com.allatro.api.v1.ticket

/**
 * A time window of a ticket, sent as one plain string.
 */
data class TimeWindow(val value: String)
