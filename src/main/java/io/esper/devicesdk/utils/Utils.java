/*
 * Looks up another package's manifest meta-data through PackageManager and returns one integer
 * from it. A missing package and a missing key give distinct results.
 */
package io.esper.devicesdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the integer meta-data another package (the Esper agent) declares in its manifest.
 */
public class Utils {

    /**
     * @return the value; Integer.MIN_VALUE when the package is there but does not declare the key;
     * defaultValue when the package is not installed
     */
    public static int getMetaDataValue(Context context, String packageName, String key, int defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.getInt returns 0 when the key holds a non-integer value. Example: a key
            // declared as 3 gives 3, and an undeclared key gives Integer.MIN_VALUE.
            return metaData != null && metaData.containsKey(key) ? metaData.getInt(key) : Integer.MIN_VALUE;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /** Integer.MIN_VALUE when the package or the key is missing. */
    public static int getMetaDataValue(Context context, String packageName, String key) {
        return getMetaDataValue(context, packageName, key, Integer.MIN_VALUE);
    }
}
