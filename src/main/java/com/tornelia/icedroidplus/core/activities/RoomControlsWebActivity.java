/*
 * Shows a full-screen WebView with JavaScript and DOM storage enabled and IceWebViewClient
 * attached, and loads the room controls URL from GlobalSettings once at creation.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;

/**
 * The room controls as the gateway's web page (GlobalSettings.roomControlsUrl), opened from the
 * dashboard.
 */
public class RoomControlsWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // These settings and the client are applied before loadUrl, so they take effect for the
        // first page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new IceWebViewClient());
        setContentView(webView);
        webView.loadUrl(GlobalSettings.getInstance().roomControlsUrl);
    }
}
