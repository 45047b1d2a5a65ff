/*
 * Wraps blocking calls in RxJava Singles, retries a Single once after forcing a token update when
 * a request fails with an authorization error, maps reservation external IDs to numeric strings
 * below a fixed bound, and picks typed items out of Parcelable arrays. Callers build a Single with
 * safeSingleFromRunnable or getAuthTokenAsync, then chain a retry helper onto it.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import android.os.Parcelable
import com.allatro.android.logger.Logger
import com.allatro.api.v1.AffiliateData
import com.allatro.api.v1.LocationData
import com.allatro.api.v1.LocationTypeData
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single
import retrofit.RetrofitError
import java.security.MessageDigest

private const val MAX_RESERVATION_ID = 999_999_999

/**
 * The result is asserted non-null, so a null return fails the Single through the catch; errors
 * raised after disposal are logged because they can no longer be delivered.
 */
fun <T> safeSingleFromRunnable(logger: Logger, runnable: () -> T): Single<T> = Single.create {
    try {
        it.onSuccess(runnable()!!)
    } catch (error: Throwable) {
        if (it.isDisposed) {
            logger.error("Undelivered RX error", error)
        } else {
            it.onError(error)
        }
    }
}

private val DASHED_NUMBER_REGEX by lazy { "^\\d+(-\\d)?$".toRegex() }

fun <T> Single<T>.handleOutdatedToken(
    logger: Logger,
    credentialsProvider: AllatroSdkCredentialsProvider
): Single<T> = retry(1) {
    handleTokenRetryFunc(it, logger, credentialsProvider)
}

private fun handleTokenRetryFunc(
    error: Throwable,
    logger: Logger,
    credentialsProvider: AllatroSdkCredentialsProvider
): Boolean =
    if (error is RetrofitError && error.response?.status == 401) {
        logger.error("Looks like API token is expired - force token update", error)
        credentialsProvider.forceTokenUpdate()
        true
    } else {
        false
    }

internal fun <T> Single<T>.handleOutdatedTokenOpenApi(
    logger: Logger,
    credentialsProvider: AllatroSdkCredentialsProvider
): Single<T> = retry(1) {
    if (it is AuthError) {
        logger.error("Looks like API token is expired - force token update", it)
        credentialsProvider.forceTokenUpdate()
        true
    } else {
        false
    }
}

internal fun AllatroSdkCredentialsProvider.getAuthTokenAsync(logger: Logger): Single<String> =
    safeSingleFromRunnable(logger) { getApiToken() }

@Suppress("MagicNumber")
internal fun String.normalizeReservationExternalId(logger: Logger): String {
    // Digit-only IDs are kept; an ID like 1234-5 matches the dash pattern and drops its last two
    // characters, giving 1234.
    val candidateKeystoreReservation = when {
        isNumeric(this) -> this
        DASHED_NUMBER_REGEX.matches(this) -> {
            // split from dash (if there is)
            substring(0, this.length - 2)
        }
        else -> null
    }

    // Values beyond Int range, such as 9999999999, throw here and fall back to 0, which sends the
    // ID to the hash branch, as does 0 itself.
    val numberExtIdPart: Int = try {
        if (candidateKeystoreReservation != null && candidateKeystoreReservation.toInt() > 0) {
            candidateKeystoreReservation.toInt()
        } else {
            0
        }
    } catch (e: NumberFormatException) {
        logger.debug("External ID is not a positive integer: $this")
        0
    }

    val hashComputed = if (numberExtIdPart == 0) {
        // Given externalId is not a number, compute MD5 hash to be sure that hash is in the required number range
        val hash = MessageDigest.getInstance("MD5").digest(this.toByteArray())
        // Sums the first four digest bytes, each sign-extended and shifted into its byte position.
        Math.abs(hash[0] + (hash[1] shl 8) + (hash[2] shl 16) + (hash[3] shl 24))
    } else {
        numberExtIdPart
    }

    // Keeps the result below MAX_RESERVATION_ID; for example 1000000000 becomes 1.
    return (hashComputed % MAX_RESERVATION_ID).toString()
}

/**
 * An empty string counts as numeric here, but its toInt then throws, so it is still hashed.
 */
private fun isNumeric(value: String?) = value?.all { it.isDigit() } ?: false

/**
 * Filters array for required class instances.
 */
private inline fun <reified TARGET> Array<out Any>?.filterAndCast(): List<TARGET> =
    this?.filterIsInstance<TARGET>().orEmpty()

fun getLocationData(list: Array<Parcelable>?): List<LocationData> = list.filterAndCast()

fun getLocationTypes(list: Array<Parcelable>?): List<LocationTypeData> = list.filterAndCast()

fun getAffiliateData(list: Array<Parcelable>?): List<AffiliateData> = list.filterAndCast()

/**
 * JvmName gives these extensions distinct JVM names, since they would otherwise share a signature
 * with the top-level functions above.
 */
@JvmName("locationDataOf") fun Array<Parcelable>?.getLocationData() = getLocationData(this)
@JvmName("locationTypesOf") fun Array<Parcelable>?.getLocationTypes() = getLocationTypes(this)
@JvmName("affiliateDataOf") fun Array<Parcelable>?.getAffiliateData() = getAffiliateData(this)

// Sign-extends the byte before shifting
private infix fun Byte.shl(shift: Int): Int = this.toInt() shl shift
