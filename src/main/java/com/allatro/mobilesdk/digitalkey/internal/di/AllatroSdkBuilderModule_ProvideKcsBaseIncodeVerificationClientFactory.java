/*
 * Builds a KcsBaseIncodeVerificationClient from the SDK credentials provider, a REST client and a
 * logger, the same three inputs the digital-key client factory takes. Each get() fetches the three
 * and lets the module build the client.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideKcsBaseIncodeVerificationClientFactory implements Factory<KcsBaseIncodeVerificationClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  /**
   * One of three suppliers of this REST client type feeds this provider, chosen where the factory
   * is wired.
   */
  private final Provider<AllatroClient> allatroClientProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideKcsBaseIncodeVerificationClientFactory(AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.credentialsProvider = credentialsProvider;
    this.allatroClientProvider = allatroClientProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public KcsBaseIncodeVerificationClient get() {
    // Providers are queried in parameter order: credentials, REST client, logger.
    return provideKcsBaseIncodeVerificationClient(module, credentialsProvider.get(), allatroClientProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideKcsBaseIncodeVerificationClientFactory create(AllatroSdkBuilderModule module, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<AllatroClient> allatroClientProvider, Provider<Logger> loggerProvider) {
    // Only stores the arguments; construction waits for get().
    return new AllatroSdkBuilderModule_ProvideKcsBaseIncodeVerificationClientFactory(module, credentialsProvider, allatroClientProvider, loggerProvider);
  }

  public static KcsBaseIncodeVerificationClient provideKcsBaseIncodeVerificationClient(AllatroSdkBuilderModule instance, AllatroSdkCredentialsProvider credentialsProvider, AllatroClient allatroClient, Logger logger) {
    // A null client from the module throws NullPointerException instead of reaching callers.
    return Preconditions.checkNotNullFromProvides(instance.provideKcsBaseIncodeVerificationClient(credentialsProvider, allatroClient, logger));
  }
}
