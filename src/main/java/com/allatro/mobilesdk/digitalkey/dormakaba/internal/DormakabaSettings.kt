/*
 * Holds the wallet id, credentials and server URL as one value.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

data class DormakabaSettings(
    val walletId: Long,
    val walletUserName: String,
    val walletPassword: String,
    val serverUrl: String
)
