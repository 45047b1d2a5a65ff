/*
 * Supplies the OkHttp HttpLoggingInterceptor, which takes no inputs from the graph: the module
 * builds it alone. The MyCheckClient factory takes this interceptor as one of its dependencies.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AllatroSdkBuilderModule_ProvideLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final AllatroSdkBuilderModule module;

  public AllatroSdkBuilderModule_ProvideLoggingInterceptorFactory(AllatroSdkBuilderModule module) {
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor get() {
    return provideLoggingInterceptor(module);
  }

  public static AllatroSdkBuilderModule_ProvideLoggingInterceptorFactory create(AllatroSdkBuilderModule module) {
    return new AllatroSdkBuilderModule_ProvideLoggingInterceptorFactory(module);
  }

  public static HttpLoggingInterceptor provideLoggingInterceptor(AllatroSdkBuilderModule instance) {
    // The module must return a non-null interceptor; otherwise this throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideLoggingInterceptor());
  }
}
