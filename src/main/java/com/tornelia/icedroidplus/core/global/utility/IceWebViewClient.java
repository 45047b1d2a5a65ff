/*
 * Forwards WebView page events to optional listeners set by the owning screen, skipping any that
 * are null. A page start reports its URL and a finished page reports nothing. An SSL error is
 * logged, its load is cancelled, and then the failing URL is reported. Each setter replaces the
 * earlier listener of its kind, so there is at most one of each.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's web view client: tells its screen when a page starts loading (with the new URL), when it
 * finished, and when a page was refused for an SSL error (the load is cancelled, never proceeded).
 */
public class IceWebViewClient extends WebViewClient {

    public static final String TAG = "IceWebViewClient";

    private OnUrlChangedListener onUrlChangedListener;
    private OnUrlCompletedListener onUrlCompletedListener;
    private OnReceivedSslErrorListener onReceivedSslErrorListener;

    public void setOnUrlChangedListener(OnUrlChangedListener listener) {
        onUrlChangedListener = listener;
    }

    public void setOnUrlCompletedListener(OnUrlCompletedListener listener) {
        onUrlCompletedListener = listener;
    }

    public void setOnReceivedSslErrorListener(OnReceivedSslErrorListener listener) {
        onReceivedSslErrorListener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (onUrlChangedListener != null) {
            onUrlChangedListener.urlChanged(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // No URL is passed on, so the screen learns it from the earlier urlChanged.
        if (onUrlCompletedListener != null) {
            onUrlCompletedListener.urlCompleted();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        IceLogger.w(TAG, "SSL error " + error.getPrimaryError() + " on " + error.getUrl());
        // Cancelling refuses the page before the listener runs, so the listener can only react to
        // the refusal, not let the load go on.
        handler.cancel();
        if (onReceivedSslErrorListener != null) {
            onReceivedSslErrorListener.receivedSslError(error.getUrl());
        }
    }

    public interface OnUrlChangedListener {
        void urlChanged(String url);
    }

    public interface OnUrlCompletedListener {
        void urlCompleted();
    }

    public interface OnReceivedSslErrorListener {
        void receivedSslError(String failingUrl);
    }
}
