// Stand-in for fetch2okhttp's OkHttpDownloader (the library is not served): fetch2's downloader over an OkHttp client.
package com.tonyodev.fetch2okhttp;

import okhttp3.OkHttpClient;

public class OkHttpDownloader {
    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient okHttpClient) {
        client = okHttpClient != null ? okHttpClient : new OkHttpClient();
    }
}
