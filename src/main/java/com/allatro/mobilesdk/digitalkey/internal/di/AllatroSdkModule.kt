/*
 * Turns the per-install graph into one AllatroMobileSdkWithRx. It gathers the API clients,
 * persisters, key and reservation managers, keystore, Context and environment from Dagger and
 * passes them to AllatroMobileSdkWithRxImpl. Two inputs do not come from the graph: the key
 * creator factories and the logger are supplied when the module is constructed and are reused on
 * every call. The module is handed to AllatroSdkComponent.Builder before build, and its provides
 * method then runs through its factory.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.AllatroMobileSdkWithRxImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClient
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import dagger.Module
import dagger.Provides

/**
 * The key creators and the logger (tagged with the app install) of one SDK instance.
 */
@Module
internal class AllatroSdkModule(
    private val keyCreatorFabrics: List<KeyCreatorFactory>,
    private val logger: Logger
) {
    /**
     * The impl's arguments come in a different order from this method's parameters.
     * reservationManager comes before keyManager and keystore, and keyCreatorFabrics and logger
     * are appended last. A new dependency therefore has to be added here and at its matching
     * constructor position. The Logger passed in is the one held by this module, not one from the
     * graph.
     */
    @Provides
    fun provideMobileSdkWithRx(
        context: Context,
        kcsBaseClient: KcsBaseClient,
        kcsBaseLastNameMatchClient: KcsBaseLastNameMatchClient,
        kcsBaseIncodeVerificationClient: KcsBaseIncodeVerificationClient,
        dksClient: DksClient,
        kcsTicketClient: KcsTicketClient,
        kcsCacaoClient: KcsCacaoClient,
        myCheckClient: MyCheckClient,
        keyManager: KeyManager,
        keystore: Keystore,
        reservationManager: ReservationManager,
        appInstallPersister: AppInstallPersister,
        mobileCheckInCheckOutStatePersister: MobileCheckInCheckOutStatePersister,
        idVerificationMatchPersister: IdVerificationMatchPersister,
        folioDownloader: FolioDownloader,
        environment: ApiEnvironment
    ): AllatroMobileSdkWithRx = AllatroMobileSdkWithRxImpl(
        context, kcsBaseClient, kcsBaseLastNameMatchClient, kcsBaseIncodeVerificationClient, dksClient,
        kcsTicketClient, kcsCacaoClient, myCheckClient, reservationManager, keyManager, keystore,
        appInstallPersister, mobileCheckInCheckOutStatePersister, idVerificationMatchPersister, folioDownloader,
        environment, keyCreatorFabrics, logger
    )
}
