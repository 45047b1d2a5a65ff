/*
 * Runtime-retained javax.inject qualifier that picks one binding among several of the same type.
 */
package com.allatro.mobilesdk.digitalkey.internal.di.annotation

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DigitalKey
