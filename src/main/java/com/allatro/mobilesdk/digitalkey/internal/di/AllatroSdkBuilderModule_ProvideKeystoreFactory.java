/*
 * Produces the Keystore from the Android Context and the logger by delegating to the module's
 * provideKeystore. create wires the two providers once. get resolves both and asks the module for
 * a result on every call, since nothing is stored here.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import android.content.Context;
import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideKeystoreFactory implements Factory<Keystore> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideKeystoreFactory(AllatroSdkBuilderModule module, Provider<Context> contextProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public Keystore get() {
    // Context is fetched before the logger, which matches the parameter order of provideKeystore.
    // The module's result is null-checked before it is returned.
    return provideKeystore(module, contextProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideKeystoreFactory create(AllatroSdkBuilderModule module, Provider<Context> contextProvider, Provider<Logger> loggerProvider) {
    return new AllatroSdkBuilderModule_ProvideKeystoreFactory(module, contextProvider, loggerProvider);
  }

  public static Keystore provideKeystore(AllatroSdkBuilderModule instance, Context context, Logger logger) {
    return Preconditions.checkNotNullFromProvides(instance.provideKeystore(context, logger));
  }
}
