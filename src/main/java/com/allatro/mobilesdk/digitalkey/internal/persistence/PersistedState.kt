/*
 * Models a persisted task's lifecycle as a sealed hierarchy, each case tagged with a state string
 * that Gson writes under state; Started also carries a start time and a task id.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.google.gson.annotations.SerializedName

internal sealed class PersistedState(@SerializedName("state") protected val state: String) {
    object NotStarted : PersistedState(NOT_STARTED)

    data class Started(
        @SerializedName("startTime") val startTime: Long,
        @SerializedName("taskId") val taskId: String
    ) : PersistedState(STARTED)

    object Completed : PersistedState(COMPLETED)

    object Error : PersistedState(ERROR)

    /**
     * Checks runtime class and then the state tag; hashCode uses only the tag, so equal values
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PersistedState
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
