/*
 * Clears the stored data of launchable apps on a managed device and can suspend or unsuspend them,
 * leaving the device-level actions to subclasses. clearUserData calls packagesWithUserData to
 * collect candidate packages. It then chains the subclass's stopAndClearUserData and
 * setPackagesSuspended, so the suspend step only starts once clearing has completed. Subclasses
 * also supply isEnabled and init, and all device work is exposed as RxJava Single or Completable
 * values that do nothing until subscribed.
 */
package com.tornelia.icedroidplus.core.global.utility.device

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import io.reactivex.Completable
import io.reactivex.Single

abstract class DeviceSdkWrapper {

    companion object {
        private const val TAG = "DeviceSdkWrapper"
    }

    abstract fun isEnabled(context: Context): Single<Boolean>
    abstract fun init(context: Context): Completable
    abstract fun stopAndClearUserData(context: Context, packages: Array<String>): Completable
    abstract fun setPackagesSuspended(context: Context, packages: Array<String>, suspended: Boolean): Completable

    /**
     * The package lookup runs inside fromCallable, so it happens on each subscription and on
     * whatever scheduler the caller subscribes on. Every candidate package is cleared, but only a
     * filtered subset is passed to the suspend step.
     */
    fun clearUserData(context: Context, suspendPackages: Boolean): Completable {
        return Single.fromCallable { packagesWithUserData(context) }
                .flatMapCompletable { packages ->
                    val packagesToStop = packages.map { it.applicationInfo.packageName }.toTypedArray()
                    packagesToStop.forEach { IceLogger.d(TAG, "stop=$it") }
                    val packagesToSuspend = packages
                            .filter {
                                // System and persistent apps are normally skipped. The exception
                                // is unsuspending (suspendPackages false) on API 24 or later,
                                // where any app already flagged suspended is included. For
                                // example, a suspended system app is unsuspended by a call with
                                // false, but is left alone by a call with true.
                                if (Build.VERSION.SDK_INT >= 24 && !suspendPackages
                                        && (it.applicationInfo.flags and ApplicationInfo.FLAG_SUSPENDED) != 0) {
                                    true
                                } else {
                                    (it.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_PERSISTENT)) == 0
                                }
                            }
                            .map { it.applicationInfo.packageName }
                            .toTypedArray()
                    packagesToSuspend.forEach { IceLogger.d(TAG, "suspend=$it") }
                    // concatArray subscribes in order, so if clearing emits an error,
                    // setPackagesSuspended is never subscribed and the error reaches the caller.
                    Completable.concatArray(
                            stopAndClearUserData(context, packagesToStop),
                            setPackagesSuspended(context, packagesToSuspend, suspendPackages)
                    )
                }
    }

    /**
     * Keeps only names that start with neither of the two prefixes; order is preserved.
     */
    protected fun filterIntelityPackages(packages: Array<String>): Array<String> {
        return packages.filter { !(it.startsWith("com.allatro") || it.startsWith("com.intelity")) }.toTypedArray()
    }

    protected fun packagesWithUserData(context: Context): Collection<PackageInfo> {
        val systemService = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val packageManager = context.packageManager

        // Matches every activity that handles ACTION_MAIN. On API 24 or later the flags also match
        // disabled and disabled-until-used components, so apps whose entry activity is disabled
        // are still found.
        val resolveInfos = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN), if (Build.VERSION.SDK_INT >= 24) PackageManager.MATCH_DISABLED_COMPONENTS or PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS else 0)
        if (resolveInfos.isEmpty()) {
            return emptyList()
        }

        // A set collapses packages that expose several main activities into one entry.
        val packages: MutableSet<String> = resolveInfos
            .mapNotNull { it.activityInfo.applicationInfo?.packageName ?: it.activityInfo.packageName }.toHashSet()
        // This package is added explicitly, even though the activity query above may not return
        // it.
        packages.add("com.android.providers.downloads")
        // Packages in the exclusion list become null and are dropped. The list covers this app,
        // the fixed names and prefixes, any device or profile owner, and the configured
        // quick-access package.
        return packages.mapNotNull { packageName ->
            if (context.packageName == packageName
                                || "com.allatro.access" == packageName
                                || "com.google.android.gms" == packageName
                                || "com.google.android.marvin.talkback" == packageName
                                || "com.google.android.inputmethod.latin" == packageName
                                || "android" == packageName
                                || "com.android.provision" == packageName
                                || "com.android.managedprovisioning" == packageName
                                || "com.android.systemui" == packageName
                                || "com.android.documentsui" == packageName
                                || "com.android.settings" == packageName
                                || "com.android.server.telecom" == packageName
                                || "com.android.vpndialogs" == packageName
                                || "com.android.vending" == packageName
                                || "com.adups.fota" == packageName
                                || packageName.startsWith("com.mediatek")
                                || packageName.startsWith("com.lenovo")
                                || packageName.startsWith("com.tblenovo")
                                || packageName.startsWith("io.esper")
                                || systemService.isDeviceOwnerApp(packageName)
                                || systemService.isProfileOwnerApp(packageName)
                                || GlobalSettings.getInstance().voipQuickAccessPackage == packageName) {
                        null
            } else {
                try {
                    // A package removed between the query and this lookup throws
                    // NameNotFoundException; it is dropped rather than failing the whole call.
                    packageManager.getPackageInfo(packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            }
        }
    }
}
