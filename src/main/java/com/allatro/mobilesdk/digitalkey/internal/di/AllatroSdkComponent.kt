/*
 * Declares the per-install Dagger subcomponent and the builder that the outer graph uses to create
 * it.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import dagger.Subcomponent

/**
 * The SDK of one app install, built once the install is known.
 */
@Subcomponent(modules = [AllatroSdkModule::class])
internal interface AllatroSdkComponent {
    fun allatroMobileSdkWithRx(): AllatroMobileSdkWithRx

    @Subcomponent.Builder
    interface Builder {
        /**
         * Must be called before build, because AllatroSdkModule needs constructor arguments.
         */
        fun allatroSdkModule(allatroSdkModule: AllatroSdkModule): Builder

        fun build(): AllatroSdkComponent
    }
}
