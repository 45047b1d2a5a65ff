/*
 * Wires the SDK's object graph from a single AllatroSdkBuilderModule, which is passed in through
 * Builder and then to initialize. initialize turns each module method into a Provider and links
 * the Providers to one another, calling get() on none of them. The entry point sdkBuilder()
 * returns the Rx SDK builder, which is handed a Provider of AllatroSdkComponent.Builder. Calling
 * that Provider yields AllatroSdkComponentBuilder, whose build() requires an AllatroSdkModule and
 * returns AllatroSdkComponentImpl. That subcomponent reads the parent's Provider fields directly
 * to assemble AllatroMobileSdkWithRx, so the parent must finish initialize before any subcomponent
 * is built.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.google.gson.Gson;
import com.allatro.android.archivarius.Archivarius;
import com.allatro.android.logger.LogWriter;
import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter;
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState;
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState;
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;
import com.allatro.restapi.v1.AllatroClient;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Dagger component that builds every SDK-wide dependency once per instance and hands out the Rx
 * SDK builder; the AllatroSdkComponent it creates reads these same singletons instead of building
 * its own.
 */
public final class DaggerAllatroSdkBuilderComponent implements AllatroSdkBuilderComponent {
  /**
   * Self-reference that the anonymous Provider in initialize uses to pass the outer component to
   * each AllatroSdkComponentBuilder it creates.
   */
  private final DaggerAllatroSdkBuilderComponent allatroSdkBuilderComponent = this;

  /**
   * Not wrapped in DoubleCheck, so each get() returns a fresh AllatroSdkComponentBuilder, and a
   * module set on one builder never leaks into another.
   */
  private Provider<AllatroSdkComponent.Builder> allatroSdkComponentBuilderProvider;

  /**
   * This field and the Provider fields below start as null and are each assigned once in
   * initialize. A field read before its own assignment would hand null to the factory that stores
   * it, which is why initialize assigns every dependency before the bindings that use it.
   */
  private Provider<AllatroSdkCredentialsProvider> provideTokenProvider;

  private Provider<Context> provideApplicationContextProvider;

  /**
   * The base, last-name match, Incode verification and ticket clients all use this AllatroClient;
   * the digital key and ticket AllatroClients are held in separate fields.
   */
  private Provider<AllatroClient> provideKcsBaseAllatroClientProvider;

  private Provider<ApiEnvironment> provideEnvironmentProvider;

  private Provider<HttpLoggingInterceptor> provideLoggingInterceptorProvider;

  private Provider<Archivarius> provideArchivariusProvider;

  private Provider<LogWriter> provideLogWriterProvider;

  private Provider<Logger> provideLoggerProvider;

  private Provider<KcsBaseClient> provideBaseClientProvider;

  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  private Provider<Gson> provideGsonProvider;

  private Provider<AppInstallPersister> provideAppInstallPersistenceProvider;

  private Provider<AllatroMobileSdkWithRx.Companion.SdkBuilder> provideRxSdkBuilderProvider;

  private Provider<KcsBaseLastNameMatchClient> provideBaseLastNameMatchClientProvider;

  private Provider<KcsBaseIncodeVerificationClient> provideKcsBaseIncodeVerificationClientProvider;

  private Provider<AllatroClient> provideDigitalKeyAllatroClientProvider;

  private Provider<DksClient> provideDigitalKeyClientProvider;

  private Provider<AllatroClient> provideKcsTicketAllatroClientProvider;

  private Provider<KcsTicketClient> provideKcsTicketClientProvider;

  private Provider<KcsCacaoClient> provideKcsCacaoClientProvider;

  private Provider<MyCheckClient> provideMyCheckClientProvider;

  private Provider<MobileSdkDatabase> provideMobileSdkDatabaseProvider;

  private Provider<Keystore> provideKeystoreProvider;

  private Provider<KeyManager> provideKeyManagerProvider;

  private Provider<ReservationManager> provideReservationsManagerProvider;

  private Provider<RxSharedPreferences> provideRxSharedPreferencesProvider;

  private Provider<GsonPreferenceConverter<PersistedState>> providePersistedStateConverterProvider;

  private Provider<MobileCheckInCheckOutStatePersister> provideMobileCheckInCheckOutPersisterProvider;

  private Provider<GsonPreferenceConverter<IdVerificationPersistedState>> provideAcuantPersistedStateConverterProvider;

  private Provider<IdVerificationMatchPersister> provideAcuantMatchPersisterProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<FolioDownloader> provideFolioDownloaderProvider;

  /**
   * Private, so instances come only from Builder.build(), which has already checked that the
   * module is present.
   */
  private DaggerAllatroSdkBuilderComponent(AllatroSdkBuilderModule allatroSdkBuilderModuleParam) {

    initialize(allatroSdkBuilderModuleParam);

  }

  /**
   * Usage is builder(), then allatroSdkBuilderModule(...), then build(). Skipping the module call
   * makes build() throw.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order follows the dependency chain. For example, the base client needs the token,
   * base AllatroClient and logger Providers. The logger needs the log writer, which needs
   * Archivarius, which in turn needs the context, environment, token and logging interceptor.
   * Reordering these lines so a field is passed before it is assigned would store null inside a
   * factory.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final AllatroSdkBuilderModule allatroSdkBuilderModuleParam) {
    // Refers to the outer component through allatroSdkBuilderComponent, because inside this
    // anonymous class the keyword this would mean the Provider, not the component.
    this.allatroSdkComponentBuilderProvider = new Provider<AllatroSdkComponent.Builder>() {
      @Override
      public AllatroSdkComponent.Builder get() {
        return new AllatroSdkComponentBuilder(allatroSdkBuilderComponent);
      }
    };
    // The token provider and the application context take no Provider inputs, so they come first;
    // most later bindings take one or both of them.
    this.provideTokenProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideTokenProviderFactory.create(allatroSdkBuilderModuleParam));
    this.provideApplicationContextProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideApplicationContextFactory.create(allatroSdkBuilderModuleParam));
    this.provideKcsBaseAllatroClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsBaseAllatroClientFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider));
    this.provideEnvironmentProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideEnvironmentFactory.create(allatroSdkBuilderModuleParam));
    this.provideLoggingInterceptorProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideLoggingInterceptorFactory.create(allatroSdkBuilderModuleParam));
    // Archivarius has four Provider inputs, and it sits after the environment, token and logging
    // interceptor bindings so that none of them is still null when passed in.
    this.provideArchivariusProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideArchivariusFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider, provideEnvironmentProvider, provideTokenProvider, provideLoggingInterceptorProvider));
    this.provideLogWriterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideLogWriterFactory.create(allatroSdkBuilderModuleParam, provideArchivariusProvider));
    // The logger is reached through LogWriter, and LogWriter through Archivarius, so the first
    // get() on the logger also builds Archivarius and every Provider it depends on.
    this.provideLoggerProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideLoggerFactory.create(allatroSdkBuilderModuleParam, provideLogWriterProvider));
    // The Rx SDK builder, the key manager, the reservations manager and the subcomponent all take
    // the base client, so it is assigned before every one of them.
    this.provideBaseClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideBaseClientFactory.create(allatroSdkBuilderModuleParam, provideTokenProvider, provideKcsBaseAllatroClientProvider, provideLoggerProvider));
    this.provideSharedPreferencesProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideSharedPreferencesFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider));
    this.provideGsonProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideGsonFactory.create(allatroSdkBuilderModuleParam));
    this.provideAppInstallPersistenceProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideAppInstallPersistenceFactory.create(allatroSdkBuilderModuleParam, provideSharedPreferencesProvider, provideGsonProvider));
    // The Rx SDK builder receives the component builder Provider rather than a built component, so
    // no subcomponent and no AllatroSdkModule exist until the Rx builder calls get() and then
    // build().
    this.provideRxSdkBuilderProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory.create(allatroSdkBuilderModuleParam, allatroSdkComponentBuilderProvider, provideBaseClientProvider, provideAppInstallPersistenceProvider, provideLoggerProvider));
    this.provideBaseLastNameMatchClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideBaseLastNameMatchClientFactory.create(allatroSdkBuilderModuleParam, provideTokenProvider, provideKcsBaseAllatroClientProvider, provideLoggerProvider));
    this.provideKcsBaseIncodeVerificationClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsBaseIncodeVerificationClientFactory.create(allatroSdkBuilderModuleParam, provideTokenProvider, provideKcsBaseAllatroClientProvider, provideLoggerProvider));
    // The digital key, ticket and base clients each get their own AllatroClient binding, so changing
    // one does not affect the others.
    this.provideDigitalKeyAllatroClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideDigitalKeyAllatroClientFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider));
    // Takes the digital key AllatroClient in place of the base one, but shares the same token
    // Provider and logger with the other clients.
    this.provideDigitalKeyClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideDigitalKeyClientFactory.create(allatroSdkBuilderModuleParam, provideTokenProvider, provideDigitalKeyAllatroClientProvider, provideLoggerProvider));
    this.provideKcsTicketAllatroClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsTicketAllatroClientFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider));
    // Takes both the base AllatroClient and the ticket AllatroClient, so both must be assigned before
    // this line.
    this.provideKcsTicketClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsTicketClientFactory.create(allatroSdkBuilderModuleParam, provideKcsBaseAllatroClientProvider, provideKcsTicketAllatroClientProvider, provideTokenProvider, provideLoggerProvider));
    // The Cacao and MyCheck clients take no AllatroClient binding. They get the environment, token
    // and logging interceptor instead, the same three inputs Archivarius uses apart from the
    // context.
    this.provideKcsCacaoClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKcsCacaoClientFactory.create(allatroSdkBuilderModuleParam, provideEnvironmentProvider, provideTokenProvider, provideLoggerProvider, provideLoggingInterceptorProvider));
    this.provideMyCheckClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideMyCheckClientFactory.create(allatroSdkBuilderModuleParam, provideEnvironmentProvider, provideTokenProvider, provideLoggerProvider, provideLoggingInterceptorProvider));
    // Both the key manager and the reservations manager take this database Provider, and because
    // it is wrapped in DoubleCheck they share one database instance.
    this.provideMobileSdkDatabaseProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideMobileSdkDatabaseFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider));
    this.provideKeystoreProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKeystoreFactory.create(allatroSdkBuilderModuleParam, provideApplicationContextProvider, provideLoggerProvider));
    // The key manager has the most inputs of any binding here: database, keystore, base client,
    // app install persister and logger, all assigned above this line.
    this.provideKeyManagerProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideKeyManagerFactory.create(allatroSdkBuilderModuleParam, provideMobileSdkDatabaseProvider, provideKeystoreProvider, provideBaseClientProvider, provideAppInstallPersistenceProvider, provideLoggerProvider));
    this.provideReservationsManagerProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideReservationsManagerFactory.create(allatroSdkBuilderModuleParam, provideMobileSdkDatabaseProvider, provideBaseClientProvider, provideLoggerProvider));
    // Built from the same SharedPreferences Provider as the app install persister, so both read
    // from one SharedPreferences object.
    this.provideRxSharedPreferencesProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideRxSharedPreferencesFactory.create(allatroSdkBuilderModuleParam, provideSharedPreferencesProvider));
    this.providePersistedStateConverterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvidePersistedStateConverterFactory.create(allatroSdkBuilderModuleParam, provideGsonProvider));
    // The check-in/check-out persister and the Acuant match persister follow one pattern: a Gson
    // converter for their own state type, plus the shared RxSharedPreferences.
    this.provideMobileCheckInCheckOutPersisterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideMobileCheckInCheckOutPersisterFactory.create(allatroSdkBuilderModuleParam, provideRxSharedPreferencesProvider, providePersistedStateConverterProvider));
    this.provideAcuantPersistedStateConverterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideAcuantPersistedStateConverterFactory.create(allatroSdkBuilderModuleParam, provideGsonProvider));
    this.provideAcuantMatchPersisterProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideAcuantMatchPersisterFactory.create(allatroSdkBuilderModuleParam, provideRxSharedPreferencesProvider, provideAcuantPersistedStateConverterProvider));
    // This OkHttpClient is the com.squareup.okhttp type, separate from the okhttp3 logging
    // interceptor that other bindings use. Only the folio downloader takes it.
    this.provideOkHttpClientProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideOkHttpClientFactory.create(allatroSdkBuilderModuleParam));
    this.provideFolioDownloaderProvider = DoubleCheck.provider(AllatroSdkBuilderModule_ProvideFolioDownloaderFactory.create(allatroSdkBuilderModuleParam, provideGsonProvider, provideOkHttpClientProvider, provideLoggerProvider));
  }

  @Override
  public AllatroMobileSdkWithRx.Companion.SdkBuilder sdkBuilder() {
    // Returns the same builder on every call, because its Provider is wrapped in DoubleCheck.
    return provideRxSdkBuilderProvider.get();
  }

  /**
   * Holds the single required module until build(); calling the setter again replaces the earlier
   * value.
   */
  public static final class Builder {
    private AllatroSdkBuilderModule allatroSdkBuilderModule;

    private Builder() {
    }

    public Builder allatroSdkBuilderModule(AllatroSdkBuilderModule allatroSdkBuilderModule) {
      // A null argument throws NullPointerException immediately, so build() fails only when this
      // setter was never called.
      this.allatroSdkBuilderModule = Preconditions.checkNotNull(allatroSdkBuilderModule);
      return this;
    }

    public AllatroSdkBuilderComponent build() {
      // If the setter was skipped, this throws IllegalStateException naming
      // AllatroSdkBuilderModule.
      Preconditions.checkBuilderRequirement(allatroSdkBuilderModule, AllatroSdkBuilderModule.class);
      return new DaggerAllatroSdkBuilderComponent(allatroSdkBuilderModule);
    }
  }

  /**
   * Builder for the subcomponent, handed out by the parent's component builder Provider. It keeps
   * a reference to the parent so the subcomponent it builds can read the parent's Provider fields.
   */
  private static final class AllatroSdkComponentBuilder implements AllatroSdkComponent.Builder {
    private final DaggerAllatroSdkBuilderComponent allatroSdkBuilderComponent;

    private AllatroSdkModule allatroSdkModule;

    private AllatroSdkComponentBuilder(DaggerAllatroSdkBuilderComponent allatroSdkBuilderComponent) {
      this.allatroSdkBuilderComponent = allatroSdkBuilderComponent;
    }

    @Override
    public AllatroSdkComponentBuilder allatroSdkModule(AllatroSdkModule allatroSdkModule) {
      // Null is rejected here with NullPointerException, so the check in build() only catches a
      // setter that was never called.
      this.allatroSdkModule = Preconditions.checkNotNull(allatroSdkModule);
      return this;
    }

    @Override
    public AllatroSdkComponent build() {
      // Throws if allatroSdkModule was never set before build().
      Preconditions.checkBuilderRequirement(allatroSdkModule, AllatroSdkModule.class);
      // Each build() creates a new AllatroSdkComponentImpl, but every one of them points at the
      // same parent and therefore at the parent's cached objects.
      return new AllatroSdkComponentImpl(allatroSdkBuilderComponent, allatroSdkModule);
    }
  }

  /**
   * Subcomponent that adds AllatroSdkModule on top of the parent's bindings; it caches nothing
   * itself.
   */
  private static final class AllatroSdkComponentImpl implements AllatroSdkComponent {
    /**
     * The only binding source this subcomponent holds itself; every other input comes from the
     * parent.
     */
    private final AllatroSdkModule allatroSdkModule;

    private final DaggerAllatroSdkBuilderComponent allatroSdkBuilderComponent;

    private final AllatroSdkComponentImpl allatroSdkComponentImpl = this;

    private AllatroSdkComponentImpl(DaggerAllatroSdkBuilderComponent allatroSdkBuilderComponent,
        AllatroSdkModule allatroSdkModuleParam) {
      this.allatroSdkBuilderComponent = allatroSdkBuilderComponent;
      this.allatroSdkModule = allatroSdkModuleParam;

    }

    /**
     * Not scoped: every call builds a new AllatroMobileSdkWithRx, although all the dependencies
     * passed in are the parent's shared singletons.
     */
    @Override
    public AllatroMobileSdkWithRx allatroMobileSdkWithRx() {
      // Pulls sixteen objects from the parent's Provider fields, every one of them wrapped in
      // DoubleCheck. The first call may therefore build much of the parent's graph, such as the
      // key manager together with its database, keystore and base client. Later calls reuse those
      // same objects.
      return AllatroSdkModule_ProvideMobileSdkWithRxFactory.provideMobileSdkWithRx(allatroSdkModule, allatroSdkBuilderComponent.provideApplicationContextProvider.get(), allatroSdkBuilderComponent.provideBaseClientProvider.get(), allatroSdkBuilderComponent.provideBaseLastNameMatchClientProvider.get(), allatroSdkBuilderComponent.provideKcsBaseIncodeVerificationClientProvider.get(), allatroSdkBuilderComponent.provideDigitalKeyClientProvider.get(), allatroSdkBuilderComponent.provideKcsTicketClientProvider.get(), allatroSdkBuilderComponent.provideKcsCacaoClientProvider.get(), allatroSdkBuilderComponent.provideMyCheckClientProvider.get(), allatroSdkBuilderComponent.provideKeyManagerProvider.get(), allatroSdkBuilderComponent.provideKeystoreProvider.get(), allatroSdkBuilderComponent.provideReservationsManagerProvider.get(), allatroSdkBuilderComponent.provideAppInstallPersistenceProvider.get(), allatroSdkBuilderComponent.provideMobileCheckInCheckOutPersisterProvider.get(), allatroSdkBuilderComponent.provideAcuantMatchPersisterProvider.get(), allatroSdkBuilderComponent.provideFolioDownloaderProvider.get(), allatroSdkBuilderComponent.provideEnvironmentProvider.get());
    }
  }
}
