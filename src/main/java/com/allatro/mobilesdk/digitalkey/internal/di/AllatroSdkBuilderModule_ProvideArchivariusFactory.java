/*
 * Builds an Archivarius from the Context, the API environment, the SDK credentials provider and
 * the HTTP logging interceptor, by calling the module's provideArchivarius. It takes the same
 * environment, credentials and interceptor types as the KcsCacaoClient factory.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.android.archivarius.Archivarius;
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;
import com.allatro.mobilesdk.digitalkey.ApiEnvironment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AllatroSdkBuilderModule_ProvideArchivariusFactory implements Factory<Archivarius> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Context> contextProvider;

  private final Provider<ApiEnvironment> environmentProvider;

  private final Provider<AllatroSdkCredentialsProvider> credentialsProvider;

  /**
   * An okhttp3 interceptor; the folio downloader instead takes a com.squareup.okhttp client, so
   * the two need separate bindings.
   */
  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  public AllatroSdkBuilderModule_ProvideArchivariusFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider, Provider<ApiEnvironment> environmentProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.environmentProvider = environmentProvider;
    this.credentialsProvider = credentialsProvider;
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
  }

  @Override
  public Archivarius get() {
    // All four providers are queried before the module runs, so a failure in any of them stops
    // construction first.
    return provideArchivarius(module, contextProvider.get(), environmentProvider.get(), credentialsProvider.get(), httpLoggingInterceptorProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideArchivariusFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider, Provider<ApiEnvironment> environmentProvider, Provider<AllatroSdkCredentialsProvider> credentialsProvider, Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider) {
    // Only stores the module and the four providers.
    return new AllatroSdkBuilderModule_ProvideArchivariusFactory(module, contextProvider, environmentProvider, credentialsProvider, httpLoggingInterceptorProvider);
  }

  public static Archivarius provideArchivarius(AllatroSdkBuilderModule instance, Context context, ApiEnvironment environment, AllatroSdkCredentialsProvider credentialsProvider, HttpLoggingInterceptor httpLoggingInterceptor) {
    // A null Archivarius from the module throws NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideArchivarius(context, environment, credentialsProvider, httpLoggingInterceptor));
  }
}
