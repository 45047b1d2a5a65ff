/*
 * Builds the KcsCacaoClient behind the reservation-message calls, which list messages and set
 * their read and dismissed flags, from the API environment, credentials, a logger and the HTTP
 * logging interceptor. Unlike the other client factories here it takes no Context or REST client,
 * only the environment and interceptor alongside credentials and logger.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AllatroSdkBuilderModule_ProvideKcsCacaoClientFactory implements Factory<KcsCacaoClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<ApiEnvironment> environmentProvider;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  private final Provider<Logger> loggerProvider;

  /**
   * The same okhttp3 interceptor type the Archivarius factory takes.
   */
  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  public AllatroSdkBuilderModule_ProvideKcsCacaoClientFactory(AllatroSdkBuilderModule module, Provider<ApiEnvironment> environmentProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<Logger> loggerProvider, Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    this.module = module;
    this.environmentProvider = environmentProvider;
    this.credentialsProvider = credentialsProvider;
    this.loggerProvider = loggerProvider;
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public KcsCacaoClient get() {
    // Four providers are queried on each call, in the order the module method expects; nothing is
    // cached here.
    return provideKcsCacaoClient(module, environmentProvider.get(), credentialsProvider.get(), loggerProvider.get(), httpLoggingInterceptorProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideKcsCacaoClientFactory create(AllatroSdkBuilderModule module, Provider<ApiEnvironment> environmentProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<Logger> loggerProvider, Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    // Only stores the module and the providers.
    return new AllatroSdkBuilderModule_ProvideKcsCacaoClientFactory(module, environmentProvider, credentialsProvider, loggerProvider, httpLoggingInterceptorProvider);
  }

  public static KcsCacaoClient provideKcsCacaoClient(AllatroSdkBuilderModule instance, ApiEnvironment environment, AllatroSdkCredentialsProvider credentialsProvider, Logger logger, HttpLoggingInterceptor httpLoggingInterceptor) {
    // A null client from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideKcsCacaoClient(environment, credentialsProvider, logger, httpLoggingInterceptor));
  }
}
