/*
 * Describes a backend environment by two URLs, which are parsed into Uris only on first use.
 */
package com.allatro.mobilesdk.digitalkey

import android.net.Uri

/**
 * Base and account API URLs of a backend environment.
 */
sealed class ApiEnvironment(val baseApi: String, val accountApi: String) {
    val baseApiUri: Uri by lazy { Uri.parse(baseApi) }
    val accountApiUri: Uri by lazy { Uri.parse(accountApi) }

    fun hostMatches(other: ApiEnvironment): Boolean {
        // Scheme, port and path are ignored: equal hosts on both URLs count as a match.
        return (other == this) || ((baseApiUri.host == other.baseApiUri.host) &&
                (accountApiUri.host == other.accountApiUri.host))
    }
}
