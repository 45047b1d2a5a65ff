/*
 * Supplies the module's Gson, which the persister, converter and folio-downloader factories take
 * as input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AllatroSdkBuilderModule_ProvideGsonFactory implements Factory<Gson> {
  private final AllatroSdkBuilderModule module;

  public AllatroSdkBuilderModule_ProvideGsonFactory(AllatroSdkBuilderModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    // Each call goes back to the module, and a null Gson throws NullPointerException.
    return provideGson(module);
  }

  public static AllatroSdkBuilderModule_ProvideGsonFactory create(AllatroSdkBuilderModule module) {
    return new AllatroSdkBuilderModule_ProvideGsonFactory(module);
  }

  public static Gson provideGson(AllatroSdkBuilderModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGson());
  }
}
