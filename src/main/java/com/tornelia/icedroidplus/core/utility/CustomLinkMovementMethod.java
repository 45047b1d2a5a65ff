/*
 * Handles taps on links in a TextView and routes each URL to a matching target. onTouchEvent turns
 * a touch-up position into a text offset, finds a URLSpan there and hands its URL to handleUrl,
 * falling back to the stock link handling otherwise. handleUrl picks a branch by scheme: http and
 * https go to an in-app PDF or browser activity when isInRoomDevice is true and to a Custom Tab
 * otherwise, tel and mailto go to dial or send intents, and anything else is tried as a package to
 * launch or as a generic view. The Context given at construction is used for every launch and for
 * the toolbar color.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.PdfIceActivity;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.Locale;
import java.util.Objects;

/**
 * Extension of {@link android.text.method.LinkMovementMethod} that opens web links
 * in CustomTabs outside in-room devices.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
    public static final String TAG = "CustomLinkMovementMethod";

    /**
     * Used for every startActivity call and may be any Context, not only an Activity, which is why
     * most intents here add FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context movementContext;

    private final IceThemeUtils iceThemeUtils;

    public CustomLinkMovementMethod(Context context) {
        movementContext = context;
        iceThemeUtils = new IceThemeUtils(context);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean handledUrl = false;

        // On touch up, map the touch position to a text offset and look for a URL span there
        if (1 == event.getAction()) {
            // Action 1 is MotionEvent.ACTION_UP. Touch coordinates are relative to the view, so
            // padding is subtracted and scroll added to reach layout coordinates; a touch at x=50
            // with 16 px left padding and no scroll gives layout x 34.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans that cover the offset; when several overlap,
            // only the first is used.
            URLSpan[] spans =buffer.getSpans(off, off, URLSpan.class);
            if (spans.length != 0) {
                handleUrl(spans[0].getURL());
                handledUrl = true;
            }
        }

        // The super call runs for every other action and for a touch-up that hits no URL span;
        // once handleUrl has run, the stock LinkMovementMethod does not also act on the same tap.
        if (!handledUrl) {
            handledUrl = super.onTouchEvent(widget, buffer, event);
        }

        return handledUrl;
    }

    public boolean handleUrl(final String incomingUrl) {
        String url = TextUtils.isEmpty(incomingUrl) ? "":incomingUrl.trim();
        String cleanURL = url.toLowerCase(Locale.US);
        boolean result = false;

        IceLogger.d(TAG, "handleUrl("+url+")");

        // Try to do not open ACTION_VIEW in-kiosk, load all links in related kiosk activity
        boolean inRoomDevice = isInRoomDevice();

        try {
            if (URLUtil.isNetworkUrl(url)) {
                IceLogger.d(TAG, "after URL cleanup: " + url);

                // if in kiosk, don't start CustomTabsBroker, just open it on Ice webActivity (by default)
                if(inRoomDevice){
                    // PDF links open on our PDF activity.
                    if(cleanURL.endsWith(".pdf")) {
                        movementContext.startActivity(new Intent(movementContext, PdfIceActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse(url)));
                    } else {
                        launchInAppBrowser(movementContext,url);
                    }
                // Otherwise open it on a CustomTabsBroker with the mobileKey toolbar color
                } else {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setUrlBarHidingEnabled(true)
                            .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(iceThemeUtils.mobileKeyToolBarColor(movementContext)).build())
                            .build();
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    customTabsIntent.launchUrl(movementContext, Uri.parse(url));
                }

                // Reached only if the launch did not throw; any RuntimeException, including
                // ActivityNotFoundException, skips this line and is logged below, leaving result
                // false.
                result = true;
            }
            else if (cleanURL.startsWith("tel:")) {
                try {
                    // ACTION_DIAL opens a dialer with the number filled in; if no app handles it,
                    // ACTION_VIEW is tried, and a failure there goes to the outer catch.
                    movementContext.startActivity(
                            new Intent(Intent.ACTION_DIAL,
                                    Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (ActivityNotFoundException e) {
                    movementContext.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                result = true;
            }
            else if (cleanURL.startsWith("mailto:")) {
                try {
                    // ACTION_SENDTO with a mailto URI targets email apps, with the same
                    // ACTION_VIEW fallback as the tel branch.
                    movementContext.startActivity(
                            new Intent(Intent.ACTION_SENDTO,
                                    Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (ActivityNotFoundException e) {
                    movementContext.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                result = true;
            }
            else {
                Uri uri = Uri.parse(url);
                String packageToLaunch = url;

                // package: URLs carry the package name to launch after the scheme.
                if (cleanURL.startsWith("package:")) {
                    // For "package:com.example.app" that is "com.example.app". Outside that
                    // scheme the whole url is tried as a package name.
                    packageToLaunch = uri.getSchemeSpecificPart();
                }

                PackageManager manager = movementContext.getPackageManager();
                // Returns null when no installed package has that name or it has no launcher
                // activity, as for an ordinary URL, which then opens through ACTION_VIEW.
                Intent toLaunch = manager.getLaunchIntentForPackage(packageToLaunch);

                if (toLaunch == null) {
                    toLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else {
                    // CLEAR_TOP together with SINGLE_TOP reuses a running instance of the app's
                    // launch activity and removes activities above it, rather than starting a
                    // second copy.
                    toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                movementContext.startActivity(toLaunch);

                result = true;
            }
        }
        catch (RuntimeException e) {
            IceLogger.e(TAG, "Unable to open "+url, e);
        }

        return result;
    }

    /**
     * Returns false in this class, so the in-room branch is reached only through an override;
     * requireNonNull throws if the GlobalSettings singleton is null.
     */
    protected boolean isInRoomDevice(){
        Objects.requireNonNull(GlobalSettings.getInstance());
        return false;
    }

    protected void launchInAppBrowser(Context movementContext, String incomingUrl){
        // Passes the address as the "url" extra, not as intent data as the PDF branch does.
        movementContext.startActivity(new Intent(movementContext, BrowserIceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("url",incomingUrl));
    }
}
