/*
 * Supplies KeyManager by passing the SDK database, keystore, KcsBaseClient, app install persister
 * and logger to the module's provideKeyManager. Each get resolves all five providers in field
 * order and then calls the module. This class keeps no instance of its own, so any reuse of a
 * KeyManager depends on how the graph wraps this factory.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideKeyManagerFactory implements Factory<KeyManager> {
  private final AllatroSdkBuilderModule module;

  private final Provider<MobileSdkDatabase> mobileSdkDatabaseProvider;

  private final Provider<Keystore> keyStoreProvider;

  private final Provider<KcsBaseClient> kcsBaseClientProvider;

  private final Provider<AppInstallPersister> appInstallPersisterProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideKeyManagerFactory(AllatroSdkBuilderModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<Keystore> keyStoreProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.mobileSdkDatabaseProvider = mobileSdkDatabaseProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.kcsBaseClientProvider = kcsBaseClientProvider;
    this.appInstallPersisterProvider = appInstallPersisterProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public KeyManager get() {
    // The providers are resolved left to right before the module runs. If any of them throws,
    // provideKeyManager is never called and no KeyManager is made.
    return provideKeyManager(module, mobileSdkDatabaseProvider.get(), keyStoreProvider.get(), kcsBaseClientProvider.get(), appInstallPersisterProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideKeyManagerFactory create(AllatroSdkBuilderModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<Keystore> keyStoreProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideKeyManagerFactory(module, mobileSdkDatabaseProvider, keyStoreProvider, kcsBaseClientProvider, appInstallPersisterProvider, loggerProvider);
  }

  /**
   * Static entry point for callers that already hold the five values and do not need the
   * providers.
   */
  public static KeyManager provideKeyManager(AllatroSdkBuilderModule instance, MobileSdkDatabase mobileSdkDatabase, Keystore keyStore, KcsBaseClient kcsBaseClient, AppInstallPersister appInstallPersister, Logger logger) {
    // A null from the module's method becomes a NullPointerException here, so callers of get never
    // receive null.
    return Preconditions.checkNotNullFromProvides(instance.provideKeyManager(mobileSdkDatabase, keyStore, kcsBaseClient, appInstallPersister, logger));
  }
}
