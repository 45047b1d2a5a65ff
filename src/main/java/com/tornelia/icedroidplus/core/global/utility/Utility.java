/*
 * Holds the app-wide IceClient, created lazily on first use with the context that
 * setApplicationContext stored, and routes every post and XML call through it. The other static
 * helpers read device facts (screen size, tablet, debuggable, model), check strings and unwrap
 * contexts to their activity. On first start, setDefaultTempScale picks a default temperature
 * scale and stores it in IceCache.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;

/**
 * Small static helpers shared by the whole app, and its one HTTP client for the property server.
 */
public class Utility {

    private static Context sContext;
    /**
     * Built once and then shared; the synchronized getter keeps two threads from making two
     * clients.
     */
    private static IceClient sIceClient;

    /** Hands Utility the application context its IceClient is built with (GlobalSettings does, on init). */
    static void setApplicationContext(Context context) {
        sContext = context;
    }

    public static synchronized IceClient getIceClient() {
        if (sIceClient == null) {
            // Uses the context set at this moment, so setApplicationContext has to run before the
            // first call, and a later change never reaches the existing client.
            sIceClient = new IceClient(sContext);
        }
        return sIceClient;
    }

    /** POSTs a JSON body. */
    public static ServiceResponse post(String url, String body) {
        return getIceClient().post(url, body);
    }

    public static ServiceResponse post(String url, String body, boolean trustingClient) {
        return getIceClient().post(url, body, IceClient.JSON, trustingClient);
    }

    public static ServiceResponse post(String url, String body, String contentType, boolean trustingClient) {
        // MediaType.get throws IllegalArgumentException for a malformed content type, such as
        // "json" without a slash.
        return getIceClient().post(url, body, MediaType.get(contentType), trustingClient);
    }

    /** POSTs an XML body; the answer's result is read from its XML. */
    public static ServiceXmlResponse makeCallXML(String url, String xml) {
        return getIceClient().makeCallXML(url, xml);
    }

    public static ServiceResponse sendMultiPartPost(String url, MultipartBody body) {
        return getIceClient().sendMultiPartPost(url, body);
    }

    /** The width of the screen in pixels. */
    public static float getViewportWidth(Context context) {
        // DisplayMetrics follows the current orientation, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The screen's height in pixels. */
    public static float getViewportHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Whole numbers, as Integer.parseInt reads them. */
    public static boolean isNumeric(String value) {
        // "-12" and "0042" pass; "", "1.5" and " 7" fail.
        return value != null && value.matches("-?\\d+");
    }

    /** A tablet is a device whose smallest screen side is at least 600dp. */
    public static boolean isTabletDevice(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device at 411dp is never a
        // tablet and one at 600dp always is.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The activity a (possibly wrapped) context belongs to, or null. */
    public static Activity findActivityContext(Context context) {
        // An Activity is itself a ContextWrapper, so it is checked before unwrapping. The loop
        // ends with null once a base context is no wrapper, as with the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * First start: the temperature scale follows the device's country (°F where the country uses it,
     * else °C), kept as the guest's preference ("weatherUnit", which GlobalSettings.isCelsius reads)
     * and marked as chosen ("users_preferred_weather_unit").
     */
    public static void setDefaultTempScale(Context context) {
        String country = java.util.Locale.getDefault().getCountry();
        // Country "US" gives celsius false and so "F"; "DE", or a locale with an empty country,
        // gives true and "C".
        boolean celsius = !("US".equals(country) || "LR".equals(country) || "MM".equals(country)
                || "BS".equals(country) || "BZ".equals(country) || "KY".equals(country) || "PW".equals(country));
        IceCache.put(context, "weatherUnit", celsius);
        IceCache.put(context, "users_preferred_weather_unit", celsius ? "C" : "F");
    }

    public static boolean isNexus7() {
        return "Nexus 7".equals(Build.MODEL);
    }
}
