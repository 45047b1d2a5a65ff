/*
 * Dagger graph whose single entry point hands out the SDK builder, assembled from the builder
 * module's bindings.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AllatroSdkBuilderModule::class])
internal interface AllatroSdkBuilderComponent {
    fun sdkBuilder(): AllatroMobileSdkWithRx.Companion.SdkBuilder
}
