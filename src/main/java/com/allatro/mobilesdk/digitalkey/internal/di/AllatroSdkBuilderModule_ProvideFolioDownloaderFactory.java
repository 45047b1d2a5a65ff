/*
 * Builds the folio downloader, which turns a folio URL into a Folio, from Gson, an HTTP client and
 * a logger by calling the module's provideFolioDownloader.
 */
package com.allatro.mobilesdk.digitalkey.internal.di;

import com.allatro.android.logger.Logger;
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AllatroSdkBuilderModule_ProvideFolioDownloaderFactory implements Factory<FolioDownloader> {
  private final AllatroSdkBuilderModule module;

  private final Provider<Gson> gsonProvider;

  /**
   * This is com.squareup.okhttp.OkHttpClient, not an okhttp3 client, so it needs a binding for
   * that exact class.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Logger> loggerProvider;

  public AllatroSdkBuilderModule_ProvideFolioDownloaderFactory(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Logger> loggerProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public FolioDownloader get() {
    // All three dependencies are fetched on each call; nothing is cached here.
    return provideFolioDownloader(module, gsonProvider.get(), okHttpClientProvider.get(), loggerProvider.get());
  }

  public static AllatroSdkBuilderModule_ProvideFolioDownloaderFactory create(AllatroSdkBuilderModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Logger> loggerProvider) {
    // Only stores the module and the providers.
    return new AllatroSdkBuilderModule_ProvideFolioDownloaderFactory(module, gsonProvider, okHttpClientProvider, loggerProvider);
  }

  public static FolioDownloader provideFolioDownloader(AllatroSdkBuilderModule instance, Gson gson, OkHttpClient okHttpClient, Logger logger) {
    // A null downloader from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideFolioDownloader(gson, okHttpClient, logger));
  }
}
