/*
 * Builds the SDK once an app install record is known, reusing the persisted one or else creating a
 * new one on the server. To create one, it fetches the logged-in user, creates the install with
 * that user's id, the FCM token and the application id, and stores the result. The install and
 * user ids are then attached to a logger. That logger goes into the module given to the component
 * builder, and the built component supplies the SDK instance.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.android.logger.Logger
import com.allatro.android.logger.withAppInstallId
import com.allatro.android.logger.withUserId
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AbsentAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkComponent
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkModule
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Single

internal class SdkBuilderImpl(
        private val sdkComponentBuilder: AllatroSdkComponent.Builder,
        private val appInstallPersister: AppInstallPersister,
        private val kcsBaseClient: KcsBaseClient,
        private val logger: Logger
) : AllatroMobileSdkWithRx.Companion.SdkBuilder {

    /**
     * Single.fromCallable defers the persister read until subscription, and an exception thrown by
     * getAppInstall reaches the subscriber as an error instead of being thrown here.
     */
    private fun getOrCreateAppInstall(fcmToken: String, applicationId: String) =
            Single.fromCallable {
                appInstallPersister.getAppInstall()
            }.flatMap { appInstall ->
                when (appInstall) {
                    is AllatroAppInstall -> {
                        logger.info("We have a persisted app install: $appInstall")
                        Single.just(appInstall)
                    }
                    AbsentAppInstall -> {
                        logger.info("We don't have a persisted app install - start creation")
                        // The user lookup must succeed first because its userId is needed to
                        // create the install. The install is persisted only after creation
                        // succeeds, so a failed attempt stores nothing and the next build starts
                        // creation again.
                        kcsBaseClient
                                .getCurrentLoggedInUser()
                                .doOnSuccess { user ->
                                    logger.info("We got info about the current user: '$user'")
                                }
                                .flatMap { user ->
                                    kcsBaseClient.createAppInstall(
                                            user.userId,
                                            fcmToken,
                                            applicationId
                                    )
                                }
                                .doOnSuccess { newAppInstall ->
                                    logger.info("AppInstall created: '$newAppInstall'")
                                }
                                .doOnSuccess { newAppInstall ->
                                    appInstallPersister.setAppInstall(newAppInstall)
                                }
                    }
                }

            }

    /**
     * Only a successful emission is logged as success. doOnError logs the failure but does not
     * swallow it, so the error still reaches the caller of buildSdk.
     */
    override fun buildSdk(
            fcmToken: String,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>
    ): Single<AllatroMobileSdkWithRx> =
            getOrCreateAppInstall(fcmToken, applicationId)
                    .map { appInstall ->
                        val loggerWithAppInstall = logger
                                .withAppInstallId(appInstall.appInstallId)
                                .withUserId(appInstall.userId)
                        // The same injected builder is reused on every buildSdk call, each time
                        // with a fresh module that carries the caller's key creator factories and
                        // the enriched logger.
                        sdkComponentBuilder
                                .allatroSdkModule(AllatroSdkModule(keyCreatorFabrics, loggerWithAppInstall))
                                .build()
                                .allatroMobileSdkWithRx()
                    }
                    .doOnSuccess { logger.info("SDK successfully created") }
                    .doOnError { logger.error("Error during SDK creation: '${it.message}'", it) }
}
