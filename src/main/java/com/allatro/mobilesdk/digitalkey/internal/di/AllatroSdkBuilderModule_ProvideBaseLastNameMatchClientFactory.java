/*
 * Wraps the module's provideBaseLastNameMatchClient method as a Dagger Factory, with the same
 * shape as the base client factory. Each get() resolves the credentials provider, AllatroClient
 * and Logger from their Providers and passes them to the static method. That method calls into the
 * module and turns a null result into an exception. The factory keeps no client of its own, so a
 * single shared client depends on the DoubleCheck wrapper the component applies.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for the last-name match client; it takes the same credentials, AllatroClient and logger
 * inputs as the base client factory, wired to the same shared base AllatroClient.
 */
public final class AllatroSdkBuilderModule_ProvideBaseLastNameMatchClientFactory implements Factory<KcsBaseLastNameMatchClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  private final Provider<AllatroClient> allatroClientProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideBaseLastNameMatchClientFactory(AllatroSdkBuilderModule module,
      Provider<AllatroSdkCredentialsProvider> credentialsProvider,
      Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.credentialsProvider = credentialsProvider;
    this.allatroClientProvider = allatroClientProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public KcsBaseLastNameMatchClient get() {
    // The three Providers are read on every get(), so this factory by itself builds a new client
    // per call.
    return provideBaseLastNameMatchClient(module, credentialsProvider.get(), allatroClientProvider.get(), loggerProvider.get());
  }

  /**
   * create only stores its four arguments and queries no Provider, so the component can wire this
   * factory before any of its inputs has been built.
   */
  public static AllatroSdkBuilderModule_ProvideBaseLastNameMatchClientFactory create(
      AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProvider,
      Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideBaseLastNameMatchClientFactory(module, credentialsProvider, allatroClientProvider, loggerProvider);
  }

  public static KcsBaseLastNameMatchClient provideBaseLastNameMatchClient(
      AllatroSdkBuilderModule instance, AllatroSdkCredentialsProvider credentialsProvider,
      AllatroClient allatroClient, Logger logger) {
    // A null from the module method throws a NullPointerException here instead of passing a null
    // client on to callers.
    return Preconditions.checkNotNullFromProvides(instance.provideBaseLastNameMatchClient(credentialsProvider, allatroClient, logger));
  }
}
