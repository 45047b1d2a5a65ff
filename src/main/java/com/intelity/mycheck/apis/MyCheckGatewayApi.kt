/*
 * POSTs a RefreshTokenRequest as JSON and returns the parsed RefreshToken; failures throw as
 * ApiClient.request decides.
 */
package com.intelity.mycheck.apis

import com.intelity.mycheck.infrastructure.ApiClient
import com.intelity.mycheck.models.RefreshToken
import com.intelity.mycheck.models.RefreshTokenRequest

/**
 * The payment gateway of the key server.
 */
class MyCheckGatewayApi(basePath: String) : ApiClient(basePath) {

    fun refreshToken(refreshTokenRequest: RefreshTokenRequest): RefreshToken =
        request("POST", "/v1/refresh_token", refreshTokenRequest, RefreshToken::class.java)
}
