/*
 * Supplies ReservationManager from the SDK database, the KcsBaseClient and the logger through the
 * module's provideReservationsManager. It takes the same database and base client types as the
 * KeyManager factory. create stores the providers once, and every get resolves them and builds a
 * new result.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager;
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.MobileSdkDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideReservationsManagerFactory implements Factory<ReservationManager> {
  private final AllatroSdkBuilderModule module;

  private final Provider<MobileSdkDatabase> mobileSdkDatabaseProvider;

  /**
   * The key manager and SDK builder factories take this same client type.
   */
  private final Provider<KcsBaseClient> kcsBaseClientProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideReservationsManagerFactory(AllatroSdkBuilderModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.mobileSdkDatabaseProvider = mobileSdkDatabaseProvider;
    this.kcsBaseClientProvider = kcsBaseClientProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ReservationManager get() {
    // The database, client and logger are resolved in that order and then passed by position to
    // the module.
    return provideReservationsManager(module, mobileSdkDatabaseProvider.get(), kcsBaseClientProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideReservationsManagerFactory create(AllatroSdkBuilderModule module, Provider<MobileSdkDatabase> mobileSdkDatabaseProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideReservationsManagerFactory(module, mobileSdkDatabaseProvider, kcsBaseClientProvider, loggerProvider);
  }

  public static ReservationManager provideReservationsManager(AllatroSdkBuilderModule instance, MobileSdkDatabase mobileSdkDatabase, KcsBaseClient kcsBaseClient, Logger logger) {
    // Throws NullPointerException if the module returns null, so get never hands out null.
    return Preconditions.checkNotNullFromProvides(instance.provideReservationsManager(mobileSdkDatabase, kcsBaseClient, logger));
  }
}
