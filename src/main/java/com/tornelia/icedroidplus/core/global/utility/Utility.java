package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.os.Build;

/**
 * Small static helpers shared by the whole app.
 */
public class Utility {

    public static boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** A tablet is a device whose smallest screen side is at least 600dp. */
    public static boolean isTabletDevice(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isNexus7() {
        return "Nexus 7".equals(Build.MODEL);
    }
}
