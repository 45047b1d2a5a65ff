/*
 * Supplies the API environment straight from the module; the Archivarius and KcsCacaoClient
 * factories take it as input.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.ApiEnvironment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AllatroSdkBuilderModule_ProvideEnvironmentFactory implements Factory<ApiEnvironment> {
  private final AllatroSdkBuilderModule module;

  public AllatroSdkBuilderModule_ProvideEnvironmentFactory(AllatroSdkBuilderModule module) {
    this.module = module;
  }

  @Override
  public ApiEnvironment get() {
    // No providers are needed; a null environment from the module throws NullPointerException.
    return provideEnvironment(module);
  }

  public static AllatroSdkBuilderModule_ProvideEnvironmentFactory create(AllatroSdkBuilderModule module) {
    return new AllatroSdkBuilderModule_ProvideEnvironmentFactory(module);
  }

  public static ApiEnvironment provideEnvironment(AllatroSdkBuilderModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideEnvironment());
  }
}
