/*
 * A sealed result of a one-off request. Empty and Error carry Nothing, so with the out variance
 * they fit any LatestNewsUiState<T>.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

/**
 * The state of a one-off request shown by a screen: nothing yet, its result or its error.
 */
sealed class LatestNewsUiState<out T> {
    object Empty : LatestNewsUiState<Nothing>()
    class Success<T>(val data: T) : LatestNewsUiState<T>()
    class Error(val exception: Throwable) : LatestNewsUiState<Nothing>()
}
