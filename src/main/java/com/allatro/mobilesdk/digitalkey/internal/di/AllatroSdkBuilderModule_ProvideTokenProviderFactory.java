/*
 * Supplies the AllatroSdkCredentialsProvider from the module's provideTokenProvider, with no
 * inputs from the graph. The ticket client and MyCheckClient factories both take a credentials
 * provider of this type.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AllatroSdkBuilderModule_ProvideTokenProviderFactory implements Factory<AllatroSdkCredentialsProvider> {
  private final AllatroSdkBuilderModule module;

  public AllatroSdkBuilderModule_ProvideTokenProviderFactory(AllatroSdkBuilderModule module) {
    this.module = module;
  }

  @Override
  public AllatroSdkCredentialsProvider get() {
    return provideTokenProvider(module);
  }

  public static AllatroSdkBuilderModule_ProvideTokenProviderFactory create(AllatroSdkBuilderModule module) {
    return new AllatroSdkBuilderModule_ProvideTokenProviderFactory(module);
  }

  public static AllatroSdkCredentialsProvider provideTokenProvider(AllatroSdkBuilderModule instance) {
    // The module must return a non-null credentials provider, or this throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideTokenProvider());
  }
}
