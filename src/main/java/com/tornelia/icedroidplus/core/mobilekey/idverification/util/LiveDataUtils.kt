/*
 * Adds an observer that skips null events and passes an event's content to the callback only when
 * getContentIfNotHandled returns non-null.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

internal fun <T> LiveData<Event<T>>.observeEvent(
        owner: LifecycleOwner,
        onEventUnhandledContent: (T) -> Unit,
) {
    observe(owner, Observer { event ->
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    })
}
