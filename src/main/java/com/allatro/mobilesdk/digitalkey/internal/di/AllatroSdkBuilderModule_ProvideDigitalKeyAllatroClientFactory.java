/*
 * Builds the REST client for the digital-key service from the Context alone; three factories here
 * yield this same client type, differing only in which module method they call.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.restapi.v1.AllatroClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideDigitalKeyAllatroClientFactory implements Factory<AllatroClient> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Context> contextProvider;

  public AllatroSdkBuilderModule_ProvideDigitalKeyAllatroClientFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AllatroClient get() {
    // Each call asks the module again, so whether one client is reused depends on the module, not
    // on this factory.
    return provideDigitalKeyAllatroClient(module, contextProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideDigitalKeyAllatroClientFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider) {
    return new AllatroSdkBuilderModule_ProvideDigitalKeyAllatroClientFactory(module, contextProvider);
  }

  public static AllatroClient provideDigitalKeyAllatroClient(AllatroSdkBuilderModule instance, Context context) {
    // A null client throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideDigitalKeyAllatroClient(context));
  }
}
