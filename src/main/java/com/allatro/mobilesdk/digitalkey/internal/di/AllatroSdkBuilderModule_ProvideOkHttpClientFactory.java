/*
 * Supplies an OkHttpClient that the module's provideOkHttpClient builds with no dependencies. get
 * calls the module again each time, so any sharing of the client depends on how the graph wraps
 * this factory.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AllatroSdkBuilderModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final AllatroSdkBuilderModule module;

  public AllatroSdkBuilderModule_ProvideOkHttpClientFactory(AllatroSdkBuilderModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module);
  }

  public static AllatroSdkBuilderModule_ProvideOkHttpClientFactory create(AllatroSdkBuilderModule module) {
    return new AllatroSdkBuilderModule_ProvideOkHttpClientFactory(module);
  }

  public static OkHttpClient provideOkHttpClient(AllatroSdkBuilderModule instance) {
    // A null client from the module is refused with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient());
  }
}
