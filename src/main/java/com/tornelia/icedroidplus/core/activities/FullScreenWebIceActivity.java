/*
 * Shows a single web page full screen with a close button, no zoom controls and the cache turned
 * off. onCreate takes the URL from the intent data or its "url" extra before the base setup runs.
 * getViews then configures the WebView, loads that URL and hides the progress bar when the load
 * completes. An SSL error for the shown URL replaces the page with a short error message.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.Objects;

public class FullScreenWebIceActivity extends BaseIceActivity {

    public static final String TAG = "FullScreenWebIceActivity";

    private WebView webView;
    private ProgressBar progress;
    private ImageButton close;

    private String url;

    @Override
    protected void setIceDescriptions() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String paramUrl = getIntent().getDataString() != null ? getIntent().getDataString() : getIntent().
            getStringExtra("url");
        url = paramUrl;
        if(TextUtils.isEmpty(paramUrl)) {
            url = "about:blank";
            finish();
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        super.onCreate(savedInstanceState, R.layout.full_screen_web_activity_layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // webView is assigned in getViews, so these calls rely on that having run.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void getViews() {

        findViewById(R.id.fullscreenwebactivity);

        // Close.
        close = findViewById(R.id.fullscreenwebactivity_close);
        close.setImageDrawable(context.getResources().getDrawable(R.drawable.modal_close));

        // Progress Bar.
        progress = findViewById(R.id.fullscreenwebactivity_progress);

        // Web View.
        webView = findViewById(R.id.fullscreenwebactivity_webview);

        // Web View Clients.
        IceWebViewClient webViewClient = new IceWebViewClient();
        // The progress bar shows no progress values; it is only hidden once the load completes.
        webViewClient.setOnUrlCompletedListener(() -> progress.setVisibility(View.GONE));
        webViewClient.setOnReceivedSslErrorListener(failingUrl -> {
            // Only an SSL failure for the URL currently shown swaps in the error page, whose label
            // falls back to ssl_error_message when the localized text is empty.
            if (Objects.equals(webView.getUrl(), failingUrl)) {
                String errorMessage = IceDescriptions.get("global",
                                                          "sslErrorLabel");
                errorMessage = ("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Error</title><style>body {color: #333;font-family: Arial,sans-serif;font-size: 14px;}</style></head><body><b>" +
                        (Utility.isStringNullOrEmpty(errorMessage) ? getString(R.string.ssl_error_message) : errorMessage) + "</b></body></html>");
                webView.loadDataWithBaseURL(null, errorMessage, "text/html",
                                            "UTF-8", null);
            }
        });
        webView.setWebViewClient(webViewClient);


        // Initial Settings.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        // Every load fetches from the network rather than the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Load URL.
        IceLogger.d(TAG, "loading url: " + url);
        webView.loadUrl(url);

        webView.setBackgroundColor(context.getResources().getColor(R.color.trans));
    }

    @Override
    protected void setListeners() {

        // Close.
        close.setOnClickListener(view -> finish());
    }
}
