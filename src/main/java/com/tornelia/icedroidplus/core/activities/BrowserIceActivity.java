/*
 * Shows an in-app browser for a URL taken from the launching intent's data or its "url" extra,
 * with an optional address bar, a progress bar, and navigation, share and print controls. getViews
 * sets up the WebView clients and settings. It wipes web data when the cached current user differs
 * from the last browsing user, then either hands ".pdf" URLs to PdfIceActivity or loads the page.
 * URLs that hold bracketed placeholders pass back and forth between getNewURL and editURL until
 * every placeholder is replaced before loading. pageLoading is shared by the URL listeners and the
 * chrome client to decide when progress is drawn.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.enums.IceDateFormat;
import com.tornelia.icedroidplus.core.enums.ParamType;
import com.tornelia.icedroidplus.core.fragments.PrintDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ShareDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

public class BrowserIceActivity extends BaseIceActivity {

    public static final String TAG = "BrowserIceActivity";

    private Button back;
    private Button forward;
    private ImageButton share;
    private ImageButton print;
    private ImageButton refresh;
    private EditTextPlus address;
    private WebView webView;
    private SeekBar progress;
    private ImageButton close;

    /**
     * Endings that mark typed text as a host name rather than a search; they are matched with
     * endsWith, so "example.com" qualifies but "example.com/news" does not.
     */
    private static final String[] TOP_LEVEL_DOMAINS = new String[] { ".aero", ".asia", ".biz", ".cat", ".com",
        ".coop", ".info", ".int", ".jobs", ".mobi", ".museum", ".name", ".net", ".org", ".post", ".pro",
        ".tel", ".travel", ".xxx", ".edu", ".gov", ".mil" };

    private String url;
    /**
     * Set true when the WebView client reports a new URL and false when it reports completion;
     * progress reports are ignored while it is false.
     */
    private boolean pageLoading = false;
    private boolean isAddressBarVisible = false;
    /**
     * When true, editURL removes every placeholder instead of filling it; it is set for guests
     * whose reservationStatus is null, empty or anything other than "INHOUSE".
     */
    private boolean replaceParamEmptyAndLoad = false;

    @Override
    protected void setIceDescriptions() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get Intent Strings.
        url = (getIntent().getDataString() != null) ? getIntent().getDataString() : getIntent().getStringExtra("url");
        IceLogger.i("paramUrlInitial", url + "");
        isAddressBarVisible = getIntent().getBooleanExtra("showAddressBar", false);

        // url and isAddressBarVisible are assigned before super.onCreate, and getViews reads both
        // of them.
        super.onCreate(savedInstanceState, R.layout.browser_activity_layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // webView is assigned in getViews, so these lifecycle calls rely on that having run.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void getViews() {

        // BG Click.
        findViewById(R.id.browseractivity).requestFocus();

        // Nav Bar.
        findViewById(R.id.mainlayout_nav).setBackground(mTheme.colorHeaderBgGradient(context));
        close = findViewById(R.id.browseractivity_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        refresh = findViewById(R.id.browseractivity_refresh);
        refresh.setImageDrawable(mTheme.browserRefreshSelector(context));
        share = findViewById(R.id.browseractivity_share);
        share.setImageDrawable(mTheme.browserShareSelector(context));
        print = findViewById(R.id.browseractivity_print);
        print.setImageDrawable(mTheme.browserPrintSelector(context));
        back = findViewById(R.id.browseractivity_back);
        back.setBackground(mTheme.browserBackSelector(context));
        forward = findViewById(R.id.browseractivity_forward);
        forward.setBackground(mTheme.browserForwardSelector(context));

        // Progress Bar.
        progress = findViewById(R.id.browseractivity_progress);
        progress.setProgressDrawable(mTheme.webProgressBarStyle(context));
        // Without the address bar, the progress bar keeps its layout space but is not drawn.
        progress.setVisibility(isAddressBarVisible ? View.VISIBLE : View.INVISIBLE);

        // Address.
        LinearLayout addressContainer = findViewById(R.id.browseractivity_addresscontainer);
        LinearLayout addressBg = findViewById(R.id.browseractivity_addressbg);
        addressBg.setBackground(mTheme.browserAddressBarBg(context, isAddressBarVisible));
        address = findViewById(R.id.browseractivity_address);
        address.setHintTextColor(mTheme.textHintSelector(context));
        address.setVisibility(isAddressBarVisible ? View.VISIBLE : View.INVISIBLE);
        address.setText(url);

        // Print button
        if (GlobalSettings.getInstance().printerOnEnabled) {
            print.setVisibility(View.VISIBLE);
        }

        //Share button
        if (GlobalSettings.getInstance().rsShareEnabled) {
            share.setVisibility(View.VISIBLE);
        } else {
            share.setVisibility(View.GONE);
        }

        // Print only on tablets with location enabled.
        boolean locationEnabled = IceCache.get(context, "locationEnabled", true);
        // This check runs after the one above and sets the final print visibility: the button
        // stays only on tablets with printing enabled and the cached "locationEnabled" flag, which
        // defaults to true.
        if (Utility.isTabletDevice(context) && GlobalSettings.getInstance().printerOnEnabled && locationEnabled) {
            print.setVisibility(View.VISIBLE);
        } else {
            print.setVisibility(View.GONE);
        }

        // Web View.
        webView = findViewById(R.id.browseractivity_webview);

        // Web View Clients.
        IceWebViewClient webViewClient = new IceWebViewClient();
        webViewClient.setOnUrlChangedListener(url -> {
            // Marks a load as in progress so onProgressChanged starts drawing, and mirrors the new
            // URL into the address field.
            pageLoading = true;
            address.setText(url);
        });
        webViewClient.setOnUrlCompletedListener(new IceWebViewClient.OnUrlCompletedListener() {
            @Override
            public void urlCompleted() {
                pageLoading = false;
                // Jumps to full, fades the bar out, and only when the fade ends hides it and
                // resets it to 0 so the next load starts empty; the next load sets alpha back to
                // 1.
                progress.setProgress(100);
                progress.animate().setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        progress.setVisibility(View.GONE);
                        progress.setProgress(0);
                    }
                }).alpha(0.0f);
            }
        });
        webViewClient.setOnReceivedSslErrorListener(failingUrl -> {
            // Only replaces the page when the failing URL is the one the WebView is showing; an
            // SSL error for any other URL leaves the current page untouched.
            if (Objects.equals(webView.getUrl(), failingUrl)) {
                String errorMessage = IceDescriptions.get("global",
                                                          "sslErrorLabel");
                // Wraps the localized "sslErrorLabel" text in a small HTML page, or the
                // ssl_error_message string resource when that text is null or empty, and loads it
                // with no base URL.
                errorMessage = ("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Error</title><style>body {color: #333;font-family: Arial,sans-serif;font-size: 14px;}</style></head><body><b>" +
                        (Utility.isStringNullOrEmpty(errorMessage) ? getString(R.string.ssl_error_message) : errorMessage) + "</b></body></html>");
                webView.loadDataWithBaseURL(null, errorMessage, "text/html",
                                            "UTF-8", null);
            }
        });
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progressInt) {
                super.onProgressChanged(view, progressInt);

                // Show progress.
                if (pageLoading) {
                    if (isAddressBarVisible) {
                        progress.setVisibility(View.VISIBLE);
                        progress.setAlpha(1.0f);
                    } else {
                        progress.setVisibility(View.INVISIBLE);
                    }

                    // Keep from going back.
                    if (progressInt > progress.getProgress()) {
                        progress.setProgress(progressInt);
                    }
                }
            }
        });

        // Initial Settings.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);

        // Clear Internet if User has changed.
        if (!Objects.equals(IceCache.get(context, "currentUser", user.guestUserId),
            IceCache.get(context, "currentInternetUser", null))) {
            IceLogger.d(TAG, "user changed. clearing web data.");
            CookieManager.getInstance().removeAllCookie();
            WebViewDatabase.getInstance(this).clearFormData();
            webView.clearCache(true);
            webView.clearHistory();
            IceCache.put(context, "currentInternetUser", user.guestUserId);
        }

        // Load URL.
        IceLogger.d(TAG, "loading url: " + url);
        // PDF URLs are passed to PdfIceActivity as intent data, and this activity finishes without
        // loading anything.
        if (url.endsWith(".pdf")) {
            addressContainer.setVisibility(View.GONE);
            startActivity(new Intent(this, PdfIceActivity.class)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(
                    Uri.parse(
                        url)));
            finish();
        } else {
            // Only an "INHOUSE" reservation gets its placeholders filled with guest values; for
            // any other status, or a null or empty one, every placeholder is stripped before
            // loading.
            if (checkForParam(url)) {
                if(user.reservationStatus != null && !user.reservationStatus.equals("")) {
                    if(user.reservationStatus.equals("INHOUSE")) {
                        getNewURL(0);
                    } else {
                        replaceParamEmptyAndLoad = true;
                        getNewURL(0);
                    }
                } else {
                    replaceParamEmptyAndLoad = true;
                    getNewURL(0);
                }
            } else {
                IceLogger.i("paramUrlFinal", url + "");
                webView.loadUrl(url);
            }
        }
    }

    /**
     * True when the URL contains both '[' and ']' anywhere, in any order; it does not check that
     * they form a pair.
     */
    private boolean checkForParam(String url) {
        return url.contains("[") && url.contains("]");
    }

    // Finds the next [param] from the given index and substitutes it.
    private void getNewURL(int index) {
        // Scanning from index, the first '[' sets paramNameStart just past it, and the first ']'
        // after that closes the name. With no brackets inside, the name goes to editURL; otherwise
        // the scan restarts at paramNameStart to find the inner pair. Example: "x[a[b]y" gives
        // start 2 and end 5, so the name is "a[b". The scan then restarts at 2, finds '[' at 3 and
        // calls editURL(4, 5) with the name "b".
        int paramNameStart = -1, paramNameEnd = -1;

        for (int x = index; x < url.length(); x++) {
            char character = url.charAt(x);

            if (paramNameStart == -1) {
                if (character == '[') {
                    paramNameStart = x + 1;
                } else if (x == url.length() - 1) {
                    IceLogger.i("paramUrlFinal", url + "");
                    webView.loadUrl(url);
                }

            } else {
                if (paramNameEnd == -1) {
                    if (character == ']') {
                        paramNameEnd = x;
                        String paramType = url.substring(paramNameStart, x);

                        // Nested brackets: restart the search inside them.
                        if (!paramType.contains("[") && !paramType.contains("]")) {
                            editURL(paramNameStart, x);
                        } else {
                            getNewURL(paramNameStart);
                        }

                    }
                }
            }
        }
    }

    // Replaces the [param] between the given indices with the user's value.
    private void editURL(int startIndex, int endIndex) {
        // The indices bound the name without its brackets, so the brackets are added back to build
        // the exact text to swap. String.replace substitutes every occurrence, so a repeated
        // placeholder is filled everywhere at once.
        String subString = url.substring(startIndex, endIndex);
        String toReplace = "[" + subString + "]";
        if (replaceParamEmptyAndLoad) {
            url = url.replace(toReplace, "");
        }
        else {
            if (subString.equalsIgnoreCase((ParamType.FIRST_NAME.getParamType()))) {
                // The first space-separated token is the first name, and the second token is the
                // last name. With a single-word name, the last name is replaced with an empty string.
                String[] guestName = user.guestName.split(" ");
                url = url.replace(toReplace, guestName[0]);
            } else if (subString.equalsIgnoreCase(ParamType.LAST_NAME.getParamType())) {
                String[] guestName = user.guestName.split(" ");
                url = url.replace(toReplace, guestName.length > 1 ? guestName[1] : "");

            } else if (subString.equalsIgnoreCase((ParamType.ROOM.getParamType()))) {
                url = url.replace(toReplace, user.roomNo);

            } else if (subString.equalsIgnoreCase((ParamType.RESERVATION_ID.getParamType()))) {
                url = url.replace(toReplace, user.reservationId);

            } else if (subString.equalsIgnoreCase((ParamType.ARRIVAL_DATE.getParamType()))) {
                // Arrival and departure dates are printed with the hotel date display in the
                // reservation-select format.
                String arrival_date = IceCalendarManager.printHotelDateTimeForDisplay(user.checkInDate.toDate(), IceDateFormat.RESERVATION_SELECT_DISPLAY.getIceDateFormat());
                url = url.replace(toReplace, arrival_date);

            } else if (subString.equalsIgnoreCase((ParamType.DEPARTURE_DATE.getParamType()))) {
                String departure_date = IceCalendarManager.printHotelDateTimeForDisplay(user.checkOutDate.toDate(), IceDateFormat.RESERVATION_SELECT_DISPLAY.getIceDateFormat());
                url = url.replace(toReplace, departure_date);

            } else if (subString.equalsIgnoreCase((ParamType.CONFIRMATION_NUMBER.getParamType()))) {
                url = url.replace(toReplace, user.confirmationNumber);

            } else {
                // Placeholder names that match no ParamType are removed.
                url = url.replace(toReplace, "");
            }
        }

        // Checks for any other param still remaining in the URl
        if (checkForParam(url)) {
            getNewURL(startIndex);
        } else {
            IceLogger.i("paramUrlFinal", url + "");
            webView.loadUrl(url);
        }
    }

    @Override
    protected void setListeners() {

        // Load URL on 'GO'.
        address.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                String query = address.getText().toString();

                if (!query.startsWith("http://") && !query.startsWith("https://")) {
                    boolean isSearchQuery = true;
                    for (String domain : TOP_LEVEL_DOMAINS) {
                        if (query.endsWith(domain)) {
                            query = "http://" + query;
                            isSearchQuery = false;
                            break;
                        }
                    }

                    if (isSearchQuery) {
                        try {
                            query = "http://www.google.com/search?q=" + URLEncoder.encode(
                                query, "UTF-8") + "&safe=active";
                        } catch (UnsupportedEncodingException e) {
                            // If encoding fails, the query keeps its raw text and is loaded as
                            // typed.
                            IceLogger.e(TAG, "Failure", e);
                        }
                    }
                }

                address.setText(query);
                webView.loadUrl(query);
                // Clearing focus and hiding the keyboard return the screen to the page once
                // loading starts.
                address.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(address.getWindowToken(), 0);

                // Returning true consumes the Go action; any other action falls through to default
                // handling.
                return true;
            }

            return false;
        });

        // Close.
        close.setOnClickListener(view -> finish());

        // Back.
        back.setOnClickListener(view -> webView.goBack());

        // Forward.
        forward.setOnClickListener(view -> webView.goForward());

        // Refresh.
        refresh.setOnClickListener(view -> webView.reload());

        // Share
        share.setOnClickListener(v -> {

            Bundle b = new Bundle();
            // The dialog receives the address bar text, which the URL listener keeps set to the
            // current page, under the key "content".
            b.putString("content", address.getText().toString());

            ShareDialogFragment shareDialog = new ShareDialogFragment();
            shareDialog.setArguments(b);
            shareDialog.show(getSupportFragmentManager(), "ShareDialogFragment");

        });

        //Print
        print.setOnClickListener(v -> new PrintDialogFragment(webView.capturePicture()).show(getSupportFragmentManager(), "PrintDialogFragment"));

    }

    /**
     * Back first steps through the WebView history and only closes the activity once there is none
     * left.
     */
    @Override
    public void onBackPressed() {
        // Take 'back' if there's history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
