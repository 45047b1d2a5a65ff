/*
 * Builds the name from the number alone, e.g. 30 gives "Device SDK API level 30".
 */
package io.esper.devicesdk.utils;

/**
 * Names of the agent's device SDK API levels.
 */
public class EsperSDKVersions {

    public static String getSDKReleaseName(int apiLevel) {
        return "Device SDK API level " + apiLevel;
    }
}
