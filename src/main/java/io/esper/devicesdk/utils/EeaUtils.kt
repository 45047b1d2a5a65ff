/*
 * True when at least one of the three named system services is registered; any stops at the first
 * one found.
 */
package io.esper.devicesdk.utils

import android.os.ServiceManager

/**
 * An EEA device runs the Esper system services (backup, branding, navigation bar) that the
 * EEA-only calls use.
 */
object EeaUtils {

    fun isEeaDevice(): Boolean =
            listOf("esperbackup", "esperbranding", "espernavigationbar").any { ServiceManager.getService(it) != null }
}
