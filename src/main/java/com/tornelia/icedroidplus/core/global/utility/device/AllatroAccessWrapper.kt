/*
 * Drives an external device-access service through content-provider inserts, where each command is
 * a row of ContentValues carrying an action string and a target package, written to a URI from
 * AllatroAccessContracts. isEnabled checks that the com.allatro.access package is installed and
 * enabled, then asks the service to grant this app permissions. The other operations return cold
 * Rx types, so no request is sent until they are subscribed.
 */
package com.tornelia.icedroidplus.core.global.utility.device

import android.content.ContentValues
import android.content.Context
import android.os.Build

import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.allatro.access.contracts.AllatroAccessContracts

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

object AllatroAccessWrapper : DeviceSdkWrapper() {
    private const val TAG = "AllatroAccessWrapper"

    override fun init(context: Context): Completable = Completable.complete()

    override fun isEnabled(context: Context): Single<Boolean> {
        return Single.fromCallable {
            // getApplicationInfo throws when the package is not installed, and runCatching turns
            // that into false rather than an error.
            context.runCatching { packageManager.getApplicationInfo("com.allatro.access", 0).enabled }
                .getOrDefault(false)
        }.map { enabled ->
            if (enabled) {
                context.runCatching {
                    contentResolver.insert(
                        AllatroAccessContracts.PackageManagerAccess.URI,
                        ContentValues().apply {
                            put("action", "com.allatro.ACTION_GRANT_PERMISSIONS")
                            put("com.allatro.EXTRA_PACKAGES", packageName)
                        }
                    )
                    // The returned Uri is not inspected, so any insert that does not throw counts
                    // as success; a thrown exception is logged and yields false.
                    true
                }.onFailure {
                    IceLogger.w(TAG, "IntelityAccess isn't accessible", it)
                }.getOrDefault(false)
            } else false
        }
    }

    override fun setPackagesSuspended(context: Context, packages: Array<String>, suspended: Boolean): Completable {
        // defer evaluates the SDK check at subscription time, and on Android P (API 28) and later
        // the call completes without sending anything.
        return Completable.defer {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Each package goes in its own insert, and an exception from one insert ends the
                // stream with an error, so later packages are not sent.
                Flowable.fromArray(*filterIntelityPackages(packages)).doOnNext { pkg ->
                    context.contentResolver.insert(
                        AllatroAccessContracts.PackageManagerAccess.URI,
                        ContentValues().apply {
                            put("action", "com.allatro.ACTION_SUSPEND_PACKAGES")
                            put("com.allatro.EXTRA_SUSPEND", suspended)
                            put("com.allatro.EXTRA_PACKAGES", pkg)
                        }
                    )
                }.ignoreElements()
            } else {
                Completable.complete()
            }
        }
    }

    override fun stopAndClearUserData(context: Context, packages: Array<String>): Completable {
        // mergeArrayDelayError runs both parts and reports an error only after both finish, so a
        // failing account request does not stop the per-package deletion; the package list is used
        // as given.
        return Completable.mergeArrayDelayError(
            Completable.fromAction {
                context.contentResolver.insert(AllatroAccessContracts.AccountManagement.URI, null)
            },
            Flowable.fromArray(*packages).doOnNext { pkg ->
                ContentValues()
                context.contentResolver.insert(
                    AllatroAccessContracts.PackageManagerAccess.URI,
                    ContentValues().apply {
                        put("action", "com.allatro.ACTION_DELETE_USER_DATA")
                        put("com.allatro.EXTRA_PACKAGES", pkg)
                    }
                )
            }.ignoreElements()
        )
    }
}
