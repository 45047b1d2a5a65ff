/*
 * Builds a KcsTicketClient by taking two AllatroClient instances, the credentials provider and a
 * logger from their providers and passing them to the module's provideKcsTicketClient. The graph
 * calls create once to wire the providers, then calls get whenever a KcsTicketClient is needed.
 * The static provideKcsTicketClient lets callers skip the providers and pass the values directly.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideKcsTicketClientFactory implements Factory<KcsTicketClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<AllatroClient> allatroBaseClientProvider;

  /**
   * This field has the same type as the field above, so only position tells the two apart: the
   * base client is always the second constructor argument and this one is the third. Swapping them
   * would pass the wrong client.
   */
  private final Provider<AllatroClient> allatroTicketClientProvider;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideKcsTicketClientFactory(AllatroSdkBuilderModule module, Provider<AllatroClient> allatroBaseClientProvider, Provider<AllatroClient> allatroTicketClientProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.allatroBaseClientProvider = allatroBaseClientProvider;
    this.allatroTicketClientProvider = allatroTicketClientProvider;
    this.credentialsProvider = credentialsProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public KcsTicketClient get() {
    return provideKcsTicketClient(module, allatroBaseClientProvider.get(), allatroTicketClientProvider.get(), credentialsProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideKcsTicketClientFactory create(AllatroSdkBuilderModule module, Provider<AllatroClient> allatroBaseClientProvider, Provider<AllatroClient> allatroTicketClientProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideKcsTicketClientFactory(module, allatroBaseClientProvider, allatroTicketClientProvider, credentialsProvider, loggerProvider);
  }

  public static KcsTicketClient provideKcsTicketClient(AllatroSdkBuilderModule instance, AllatroClient allatroBaseClient, AllatroClient allatroTicketClient, AllatroSdkCredentialsProvider credentialsProvider, Logger logger) {
    // Throws NullPointerException if the module's method returns null, so a null client fails here
    // and not later in a consumer.
    return Preconditions.checkNotNullFromProvides(instance.provideKcsTicketClient(allatroBaseClient, allatroTicketClient, credentialsProvider, logger));
  }
}
