/*
 * Produces the SdkBuilder nested in the AllatroMobileSdkWithRx companion. The module's
 * provideRxSdkBuilder makes it from a builder for the AllatroSdkComponent subcomponent, the
 * KcsBaseClient, the app install persister and the logger. That subcomponent installs
 * AllatroSdkModule and exposes AllatroMobileSdkWithRx, so this binding is where the outer graph
 * hands over a way to reach the per-install graph.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister;
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory implements Factory<AllatroMobileSdkWithRx.Companion.SdkBuilder> {
  private final AllatroSdkBuilderModule module;

  /**
   * A subcomponent builder holds no AllatroSdkModule until allatroSdkModule is called on it.
   * Calling build before that fails, because that module has constructor arguments the graph
   * cannot supply.
   */
  private final Provider<AllatroSdkComponent.Builder> sdkComponentBuilderProvider;

  private final Provider<KcsBaseClient> kcsBaseClientProvider;

  private final Provider<AppInstallPersister> appInstallPersisterProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory(AllatroSdkBuilderModule module, Provider<AllatroSdkComponent.Builder> sdkComponentBuilderProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.sdkComponentBuilderProvider = sdkComponentBuilderProvider;
    this.kcsBaseClientProvider = kcsBaseClientProvider;
    this.appInstallPersisterProvider = appInstallPersisterProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AllatroMobileSdkWithRx.Companion.SdkBuilder get() {
    // The component builder is resolved first and the logger last. A new set of values is passed
    // to the module on each call.
    return provideRxSdkBuilder(module, sdkComponentBuilderProvider.get(), kcsBaseClientProvider.get(), appInstallPersisterProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory create(AllatroSdkBuilderModule module, Provider<AllatroSdkComponent.Builder> sdkComponentBuilderProvider, Provider<KcsBaseClient> kcsBaseClientProvider, Provider<AppInstallPersister> appInstallPersisterProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideRxSdkBuilderFactory(module, sdkComponentBuilderProvider, kcsBaseClientProvider, appInstallPersisterProvider, loggerProvider);
  }

  public static AllatroMobileSdkWithRx.Companion.SdkBuilder provideRxSdkBuilder(AllatroSdkBuilderModule instance, AllatroSdkComponent.Builder sdkComponentBuilder, KcsBaseClient kcsBaseClient, AppInstallPersister appInstallPersister, Logger logger) {
    // A null SdkBuilder from the module raises NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideRxSdkBuilder(sdkComponentBuilder, kcsBaseClient, appInstallPersister, logger));
  }
}
