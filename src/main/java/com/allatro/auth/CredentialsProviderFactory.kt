/*
 * Builds an AllatroBaseCredentialsProvider with its own OkHttpClient, which allows 20 s to connect
 * and 30 s to read, and with the private "allatro_auth" preferences. When debug is set, BASIC HTTP
 * logging records request and response lines but not headers or bodies. Providers from separate
 * calls share the preferences file but not their locks.
 */
package com.allatro.auth

import android.content.Context
import com.allatro.android.logger.Logger
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object CredentialsProviderFactory {

    /**
     * A credentials provider whose tokens are kept in the app's "allatro_auth" preferences.
     *
     * @param onForcedLogout runs when the guest has to sign in again
     * @param debug logs the token requests
     */
    @JvmStatic
    fun createProvider(
        context: Context,
        onForcedLogout: () -> Unit,
        config: AllatroAuthConfiguration,
        debug: Boolean,
        logger: Logger
    ): AllatroBaseCredentialsProvider {
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .apply { if (debug) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)) }
            .build()
        val preferences = context.applicationContext.getSharedPreferences("allatro_auth", Context.MODE_PRIVATE)
        return AllatroBaseCredentialsProvider(config, preferences, httpClient, onForcedLogout, logger)
    }
}
