/*
 * Stores the five fields of an AllatroSdkParams as separate string entries in a KeyValuePersister
 * and rebuilds the object from them. Saving writes each field under its own key. Reading wraps
 * each key lookup in a Single that runs on the io scheduler, then zips the five results into a new
 * params object. The save and read paths share only the key constants.
 */
package com.tornelia.icedroidplus.core.mobilekey

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * A [AllatroSdkParamsPersister] implementation that persists as well as
 * retrieves [AllatroSdkParams] values via a [KeyValuePersister].
 */
class AllatroSdkParamsPersisterImpl(private val persister: KeyValuePersister) : AllatroSdkParamsPersister {
    /**
     * Each field goes to its own key, and each key is read on its own, so the order of these
     * writes has no effect on reading.
     */
    override fun saveAllatroSdkParams(params: AllatroSdkParams) {
        saveOAuthClientId(params.oAuthClientId)
        saveOAuthClientSecret(params.oAuthClientSecret)
        saveOAuthRedirectUrl(params.oAuthRedirectUrl)
        saveKcsBaseUrl(params.kcsBaseUrl)
        saveKcsAccountBaseUrl(params.kcsAccountBaseUrl)
    }

    override fun getAllatroSdkParams(): Single<AllatroSdkParams> {
        // Zip emits only after all five lookups succeed, and errors if any one of them errors. The
        // lambda's t1 to t5 follow the order of the sources, so reordering them would pass values
        // to the wrong constructor arguments.
        return Single.zip(
            getOAuthClientId().subscribeOn(Schedulers.io()),
            getOAuthClientSecret().subscribeOn(Schedulers.io()),
            getOAuthRedirectUrl().subscribeOn(Schedulers.io()),
            getKcsBaseUrl().subscribeOn(Schedulers.io()),
            getKcsAccountBaseUrl().subscribeOn(Schedulers.io()),
            { t1, t2, t3, t4, t5 -> AllatroSdkParams(t1, t2, t3, t4, t5) })
    }

    //region - persisted params

    private fun saveOAuthClientId(oAuthClientId: String) = persister.putString(PREF_OAUTH_CLIENT_ID, oAuthClientId)
    /**
     * fromCallable defers the read until subscription, so the lookup runs on the io thread chosen
     * in getAllatroSdkParams rather than when this is called.
     */
    private fun getOAuthClientId() = Single.fromCallable { persister.getString(PREF_OAUTH_CLIENT_ID, "") }

    private fun saveOAuthClientSecret(oAuthClientSecret: String) = persister.putString(PREF_OAUTH_CLIENT_SECRET, oAuthClientSecret)
    private fun getOAuthClientSecret() = Single.fromCallable { persister.getString(PREF_OAUTH_CLIENT_SECRET, "") }

    private fun saveOAuthRedirectUrl(oAuthRedirectUrl: String) = persister.putString(PREF_OAUTH_REDIRECT_URL, oAuthRedirectUrl)
    private fun getOAuthRedirectUrl() = Single.fromCallable { persister.getString(PREF_OAUTH_REDIRECT_URL, "") }

    private fun saveKcsBaseUrl(kcsBaseUrl: String) = persister.putString(PREF_KCS_BASE_URL, kcsBaseUrl)
    private fun getKcsBaseUrl() = Single.fromCallable { persister.getString(PREF_KCS_BASE_URL, "") }

    private fun saveKcsAccountBaseUrl(kcsAccountBaseUrl: String) = persister.putString(PREF_KCS_ACCOUNT_BASE_URL, kcsAccountBaseUrl)
    private fun getKcsAccountBaseUrl() = Single.fromCallable { persister.getString(PREF_KCS_ACCOUNT_BASE_URL, "") }

    //endregion

    companion object {
        /**
         * These strings are the storage keys, so renaming one stops previously saved values from
         * being found.
         */
        private const val PREF_OAUTH_CLIENT_ID = "PREF_OAUTH_CLIENT_ID"
        private const val PREF_OAUTH_CLIENT_SECRET = "PREF_OAUTH_CLIENT_SECRET"
        private const val PREF_OAUTH_REDIRECT_URL = "PREF_OAUTH_REDIRECT_URL"
        private const val PREF_KCS_BASE_URL = "PREF_KCS_BASE_URL"
        private const val PREF_KCS_ACCOUNT_BASE_URL = "PREF_KCS_ACCOUNT_BASE_URL"
    }
}
