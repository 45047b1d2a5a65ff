/*
 * Builds a MyCheckClient from the API environment, the credentials provider, the logger and the
 * HTTP logging interceptor by calling the module's provideMyCheckClient. Unlike the ticket client,
 * it takes no AllatroClient; the environment and credentials come straight from the graph. create
 * wires the four providers, and get resolves them and asks the module for a result each time.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AllatroSdkBuilderModule_ProvideMyCheckClientFactory implements Factory<MyCheckClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<ApiEnvironment> environmentProvider;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  private final Provider<Logger> loggerProvider;

  /**
   * This provider is filled by the interceptor factory, whose module method takes no arguments.
   */
  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  public AllatroSdkBuilderModule_ProvideMyCheckClientFactory(AllatroSdkBuilderModule module, Provider<ApiEnvironment> environmentProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<Logger> loggerProvider, Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    this.module = module;
    this.environmentProvider = environmentProvider;
    this.credentialsProvider = credentialsProvider;
    this.loggerProvider = loggerProvider;
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public MyCheckClient get() {
    // The resolution order is environment, credentials, logger, interceptor. An exception from any
    // provider stops the call before the module runs.
    return provideMyCheckClient(module, environmentProvider.get(), credentialsProvider.get(), loggerProvider.get(), httpLoggingInterceptorProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideMyCheckClientFactory create(AllatroSdkBuilderModule module, Provider<ApiEnvironment> environmentProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<Logger> loggerProvider, Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    return new AllatroSdkBuilderModule_ProvideMyCheckClientFactory(module, environmentProvider, credentialsProvider, loggerProvider, httpLoggingInterceptorProvider);
  }

  public static MyCheckClient provideMyCheckClient(AllatroSdkBuilderModule instance, ApiEnvironment environment, AllatroSdkCredentialsProvider credentialsProvider, Logger logger, HttpLoggingInterceptor httpLoggingInterceptor) {
    // Rejects a null client with NullPointerException before it reaches the graph.
    return Preconditions.checkNotNullFromProvides(instance.provideMyCheckClient(environment, credentialsProvider, logger, httpLoggingInterceptor));
  }
}
