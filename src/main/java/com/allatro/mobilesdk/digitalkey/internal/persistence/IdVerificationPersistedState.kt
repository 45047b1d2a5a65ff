/*
 * Models the stages of an ID-verification task as a sealed hierarchy. Each stage carries a fixed
 * state string that Gson serializes under "state", and Started also keeps a start time and a task
 * id.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.google.gson.annotations.SerializedName

internal sealed class IdVerificationPersistedState(
    @SerializedName("state")
    protected val state: String
) {

    object NotStarted : IdVerificationPersistedState(NOT_STARTED)

    data class Started(
        @SerializedName("startTime")
        val startTime: Long,
        @SerializedName("taskId")
        val taskId: String
    ) : IdVerificationPersistedState(STARTED)

    object Completed : IdVerificationPersistedState(COMPLETED)

    object Error : IdVerificationPersistedState(ERROR)

    /**
     * Two values are equal when they share a runtime class and state string. Started is a data
     * class, so it generates its own equals that compares startTime and taskId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as IdVerificationPersistedState

        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        return state.hashCode()
    }

    companion object {
        const val NOT_STARTED = "NotStarted"
        const val STARTED = "Started"
        const val COMPLETED = "Completed"
        const val ERROR = "Error"
    }
}
