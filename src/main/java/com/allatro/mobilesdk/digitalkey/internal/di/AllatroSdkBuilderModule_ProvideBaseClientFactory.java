/*
 * Adapts the module's provideBaseClient method to Dagger's Factory interface. The instance form
 * holds the module and three Providers, and on each get() it pulls a credentials provider, an
 * AllatroClient and a Logger from them. It then hands them to the static provideBaseClient.
 * Callers that already hold those three values can use the static form and skip the Providers. The
 * factory caches nothing; a single shared client comes only from the DoubleCheck wrapper the
 * component puts around it.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideBaseClientFactory implements Factory<KcsBaseClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  private final Provider<AllatroClient> allatroClientProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideBaseClientFactory(AllatroSdkBuilderModule module,
      Provider<AllatroSdkCredentialsProvider> credentialsProvider,
      Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.credentialsProvider = credentialsProvider;
    this.allatroClientProvider = allatroClientProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public KcsBaseClient get() {
    // Every call queries all three Providers again, so whether the client or its inputs are reused
    // depends on those Providers and on the caller, not on this class.
    return provideBaseClient(module, credentialsProvider.get(), allatroClientProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideBaseClientFactory create(AllatroSdkBuilderModule module,
      Provider<AllatroSdkCredentialsProvider> credentialsProvider,
      Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideBaseClientFactory(module, credentialsProvider, allatroClientProvider, loggerProvider);
  }

  public static KcsBaseClient provideBaseClient(AllatroSdkBuilderModule instance,
      AllatroSdkCredentialsProvider credentialsProvider, AllatroClient allatroClient, Logger logger) {
    // A null from the module method makes checkNotNullFromProvides throw a NullPointerException,
    // so no null client ever reaches the classes that depend on it.
    return Preconditions.checkNotNullFromProvides(instance.provideBaseClient(credentialsProvider, allatroClient, logger));
  }
}
