/*
 * Saves SDK parameters directly and hands them back as a Single for a caller to subscribe to.
 */
package com.tornelia.icedroidplus.core.mobilekey

import io.reactivex.Single

/**
 * Keeps the [AllatroSdkParams] the settings bring, for building the SDK later.
 */
interface AllatroSdkParamsPersister {
    fun saveAllatroSdkParams(params: AllatroSdkParams)
    fun getAllatroSdkParams(): Single<AllatroSdkParams>
}
