/*
 * JSON body of the refresh call, carrying the affiliate_id.
 */
package com.intelity.mycheck.models

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(@SerializedName("affiliate_id") val affiliateId: String)
