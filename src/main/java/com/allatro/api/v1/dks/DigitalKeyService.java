/*
 * Retrofit interface with blocking methods: each GET puts the app install id into the path and
 * returns the parsed reply, throwing on failure rather than taking a callback.
 */
package com.allatro.api.v1.dks;

import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Digital-key service: registers an app install with a lock vendor's own backend.
 */
public interface DigitalKeyService {

    @GET("/app_installs/{app_install_id}/assa_abloy")
    AssaAbloyRegistration registerAssaAbloyEndpoint(@Path("app_install_id") String appInstallId);

    @GET("/app_installs/{app_install_id}/dormakaba")
    DormakabaRegistration registerDormakabaEndpoint(@Path("app_install_id") String appInstallId);
}
