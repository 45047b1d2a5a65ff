/*
 * Connects AllatroSdkModule to the per-install graph. It holds the module instance plus one
 * provider for each of the sixteen graph inputs of provideMobileSdkWithRx, and on get it resolves
 * them all and calls the module. The module's own key creator factories and logger travel with the
 * module instance, so only graph-built values pass through the providers. create is the wiring
 * entry point, and the static provideMobileSdkWithRx lets callers that already hold the values
 * skip the providers.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;

import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkModule_ProvideMobileSdkWithRxFactory implements Factory<AllatroMobileSdkWithRx> {
  /**
   * Holds the key creator factories and logger given at construction; they reach the impl only
   * through this instance.
   */
  private final AllatroSdkModule module;

  private final Provider<Context> contextProvider;

  /**
   * The seven API client providers from here down to MyCheckClient feed the impl directly. Of
   * these, the builder module's factories build the ticket and MyCheck clients with a credentials
   * provider.
   */
  private final Provider<KcsBaseClient> kcsBaseClientProvider;

  private final Provider<KcsBaseLastNameMatchClient> kcsBaseLastNameMatchClientProvider;

  private final Provider<KcsBaseIncodeVerificationClient> kcsBaseIncodeVerificationClientProvider;

  private final Provider<DksClient> dksClientProvider;

  private final Provider<KcsTicketClient> kcsTicketClientProvider;

  private final Provider<KcsCacaoClient> kcsCacaoClientProvider;

  private final Provider<MyCheckClient> myCheckClientProvider;

  /**
   * KeyManager and Keystore are separate inputs even though the KeyManager factory already takes a
   * Keystore, so the impl receives both directly.
   */
  private final Provider<KeyManager> keyManagerProvider;

  private final Provider<Keystore> keystoreProvider;

  private final Provider<ReservationManager> reservationManagerProvider;

  /**
   * This is the same AppInstallPersister type that the key manager and SDK builder factories take.
   */
  private final Provider<AppInstallPersister> appInstallPersisterProvider;

  private final Provider<MobileCheckInCheckOutStatePersister> mobileCheckInCheckOutStatePersisterProvider;

  private final Provider<IdVerificationMatchPersister> idVerificationMatchPersisterProvider;

  private final Provider<FolioDownloader> folioDownloaderProvider;

  /**
   * The MyCheckClient factory takes this same ApiEnvironment type, so the impl and that client
   * both read the environment binding the graph holds.
   */
  private final Provider<ApiEnvironment> environmentProvider;

  /**
   * Takes the module and providers in the same order as the parameters of provideMobileSdkWithRx,
   * so create, get and the static method line up one to one.
   */
  public AllatroSdkModule_ProvideMobileSdkWithRxFactory(AllatroSdkModule module,
      Provider<Context> contextProvider, Provider<KcsBaseClient> kcsBaseClientProvider,
      Provider<KcsBaseLastNameMatchClient> kcsBaseLastNameMatchClientProvider,
      Provider<KcsBaseIncodeVerificationClient> kcsBaseIncodeVerificationClientProvider,
      Provider<DksClient> dksClientProvider, Provider<KcsTicketClient> kcsTicketClientProvider,
      Provider<KcsCacaoClient> kcsCacaoClientProvider, Provider<MyCheckClient> myCheckClientProvider,
      Provider<KeyManager> keyManagerProvider, Provider<Keystore> keystoreProvider,
      Provider<ReservationManager> reservationManagerProvider,
      Provider<AppInstallPersister> appInstallPersisterProvider,
      Provider<MobileCheckInCheckOutStatePersister> mobileCheckInCheckOutStatePersisterProvider,
      Provider<IdVerificationMatchPersister> idVerificationMatchPersisterProvider,
      Provider<FolioDownloader> folioDownloaderProvider, Provider<ApiEnvironment> environmentProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.kcsBaseClientProvider = kcsBaseClientProvider;
    this.kcsBaseLastNameMatchClientProvider = kcsBaseLastNameMatchClientProvider;
    this.kcsBaseIncodeVerificationClientProvider = kcsBaseIncodeVerificationClientProvider;
    this.dksClientProvider = dksClientProvider;
    this.kcsTicketClientProvider = kcsTicketClientProvider;
    this.kcsCacaoClientProvider = kcsCacaoClientProvider;
    this.myCheckClientProvider = myCheckClientProvider;
    this.keyManagerProvider = keyManagerProvider;
    this.keystoreProvider = keystoreProvider;
    this.reservationManagerProvider = reservationManagerProvider;
    this.appInstallPersisterProvider = appInstallPersisterProvider;
    this.mobileCheckInCheckOutStatePersisterProvider = mobileCheckInCheckOutStatePersisterProvider;
    this.idVerificationMatchPersisterProvider = idVerificationMatchPersisterProvider;
    this.folioDownloaderProvider = folioDownloaderProvider;
    this.environmentProvider = environmentProvider;
  }

  @Override
  public AllatroMobileSdkWithRx get() {
    // All sixteen providers are resolved in parameter order before the module runs. A failure in
    // one stops the rest, and each successful call constructs a new AllatroMobileSdkWithRxImpl
    // from fresh lookups.
    return provideMobileSdkWithRx(module, contextProvider.get(), kcsBaseClientProvider.get(), kcsBaseLastNameMatchClientProvider.get(), kcsBaseIncodeVerificationClientProvider.get(), dksClientProvider.get(), kcsTicketClientProvider.get(), kcsCacaoClientProvider.get(), myCheckClientProvider.get(), keyManagerProvider.get(), keystoreProvider.get(), reservationManagerProvider.get(), appInstallPersisterProvider.get(), mobileCheckInCheckOutStatePersisterProvider.get(), idVerificationMatchPersisterProvider.get(), folioDownloaderProvider.get(), environmentProvider.get());
  }

  /**
   * Entry point the graph uses to wire this factory; it forwards everything to the constructor
   * unchanged.
   */
  public static AllatroSdkModule_ProvideMobileSdkWithRxFactory create(AllatroSdkModule module,
      Provider<Context> contextProvider, Provider<KcsBaseClient> kcsBaseClientProvider,
      Provider<KcsBaseLastNameMatchClient> kcsBaseLastNameMatchClientProvider,
      Provider<KcsBaseIncodeVerificationClient> kcsBaseIncodeVerificationClientProvider,
      Provider<DksClient> dksClientProvider, Provider<KcsTicketClient> kcsTicketClientProvider,
      Provider<KcsCacaoClient> kcsCacaoClientProvider, Provider<MyCheckClient> myCheckClientProvider,
      Provider<KeyManager> keyManagerProvider, Provider<Keystore> keystoreProvider,
      Provider<ReservationManager> reservationManagerProvider,
      Provider<AppInstallPersister> appInstallPersisterProvider,
      Provider<MobileCheckInCheckOutStatePersister> mobileCheckInCheckOutStatePersisterProvider,
      Provider<IdVerificationMatchPersister> idVerificationMatchPersisterProvider,
      Provider<FolioDownloader> folioDownloaderProvider, Provider<ApiEnvironment> environmentProvider) {
    return new AllatroSdkModule_ProvideMobileSdkWithRxFactory(module, contextProvider, kcsBaseClientProvider, kcsBaseLastNameMatchClientProvider, kcsBaseIncodeVerificationClientProvider, dksClientProvider, kcsTicketClientProvider, kcsCacaoClientProvider, myCheckClientProvider, keyManagerProvider, keystoreProvider, reservationManagerProvider, appInstallPersisterProvider, mobileCheckInCheckOutStatePersisterProvider, idVerificationMatchPersisterProvider, folioDownloaderProvider, environmentProvider);
  }

  /**
   * Static form that takes already-resolved values. get delegates to it with values it has just
   * fetched.
   */
  public static AllatroMobileSdkWithRx provideMobileSdkWithRx(AllatroSdkModule instance,
      Context context, KcsBaseClient kcsBaseClient,
      KcsBaseLastNameMatchClient kcsBaseLastNameMatchClient,
      KcsBaseIncodeVerificationClient kcsBaseIncodeVerificationClient, DksClient dksClient,
      KcsTicketClient kcsTicketClient, KcsCacaoClient kcsCacaoClient, MyCheckClient myCheckClient,
      KeyManager keyManager, Keystore keystore, ReservationManager reservationManager,
      AppInstallPersister appInstallPersister,
      MobileCheckInCheckOutStatePersister mobileCheckInCheckOutStatePersister,
      IdVerificationMatchPersister idVerificationMatchPersister, FolioDownloader folioDownloader,
      ApiEnvironment environment) {
    // If the module's method yields null, this throws NullPointerException, so the SDK object
    // handed out is never null.
    return Preconditions.checkNotNullFromProvides(instance.provideMobileSdkWithRx(context, kcsBaseClient, kcsBaseLastNameMatchClient, kcsBaseIncodeVerificationClient, dksClient, kcsTicketClient, kcsCacaoClient, myCheckClient, keyManager, keystore, reservationManager, appInstallPersister, mobileCheckInCheckOutStatePersister, idVerificationMatchPersister, folioDownloader, environment));
  }
}
