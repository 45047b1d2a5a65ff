// Stand-in for firebase-analytics-ktx's logEvent {} builder (not served): collects the params in a Bundle and
// hands the event on to the real FirebaseAnalytics.logEvent(name, bundle).
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The ktx builder also takes Double and Bundle params; this one does not.
 */
class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) = bundle.putString(key, value)

    fun param(key: String, value: Long) = bundle.putLong(key, value)
}

inline fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}
