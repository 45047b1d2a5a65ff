/*
 * Top-level JSON:API document of an app-install update, wrapping AppInstallUpdateData.
 */
package com.allatro.api.v1;

public class AppInstallUpdateRequest {
    public AppInstallUpdateData data;
}
