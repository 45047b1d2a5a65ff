package com.tornelia.icedroidplus.core.mobilekey

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.global.utility.IceLogger

/**
 * Requests app location permissions and enables the location service.
 *
 * If the permissions are successfully granted and location service is successfully enabled, then it will
 * return `true`. Otherwise, `false`.
 *
 * ```
 * RequestLocationAccessActivity.RequestLocationAccessContract
 * ```
 *
 * Note that these will generally be granted unless the user has previously checked "Don't ask again"
 * while denying location permissions. So in this case, if the request fails, then the user likely needs
 * to visit app settings themselves to grant permissions.
 */
class RequestLocationAccessActivity : BaseKeyActivity(), MobileKeyInfoScreen.MobileKeyInfoScreenListener {

    companion object {
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 102
    }

    private var locationPermissionsPermanentlyDenied: Boolean = false
    private val permissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        // Note that these will generally be granted unless the user has
        // previously checked "Don't ask again" while denying permission.
        locationPermissionsPermanentlyDenied = results.containsValue(false)

        this@RequestLocationAccessActivity.requestPermissionsOrFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_location_access)

        // Only adds the info screen on a fresh start; after recreation the restored fragment is
        // reused instead of being stacked.
        if (this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            this.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, MobileKeyInfoScreen.createEnableLocationServices())
                .commit()
        }
    }

    override fun infoScreenOnDismiss(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        // Dismissing leaves no result set, so the contract reports false.
        this.finish()
    }

    override fun infoScreenOnAction(screenType: MobileKeyInfoScreen.MobileKeyInfoScreenType) {
        if (screenType !is MobileKeyInfoScreen.MobileKeyInfoScreenType.EnableLocationServices) {
            // This activity only ever shows the enable-location-services screen, so any other type
            // is rejected.
            throw IllegalArgumentException("Unsupported screen type $screenType")
        }

        this.requestPermissionsOrFinish()
    }

    override fun onResume() {
        super.onResume()

        // Cleared on every resume so a stale "permanently denied" result does not send the user
        // straight back to app settings after they return from it.
        this.locationPermissionsPermanentlyDenied = false

        // Check that location access has now been granted, in case we had
        // redirected the user to settings to grant permissions.
        if (this.hasPermissions() && this.isLocationEnabled()) {
            this.setResult(RESULT_OK)
            this.finish()
        }
    }

    private fun requestPermissionsOrFinish() {
        // Check that location access was granted.
        if (!this.hasPermissions()) {
            if (this.locationPermissionsPermanentlyDenied) {
                // Redirect to settings because the user likely checked "Don't ask
                // again" while denying permission.
                this.openAppSettings()
            } else {
                // Requests coarse and fine location together; the array is built with null
                // filtering so entries can be dropped without changing its size.
                this.permissionRequestLauncher.launch(
                    Array(2) {
                        when (it) {
                            0 -> Manifest.permission.ACCESS_COARSE_LOCATION
                            1 -> Manifest.permission.ACCESS_FINE_LOCATION
                            else -> null
                        }
                    }.filterNotNull().toTypedArray()
                )
            }
        } else if (!this.isLocationEnabled()) {
            this.requestEnableLocationService()
        } else {
            this.setResult(RESULT_OK)
            this.finish()
        }
    }

    private fun openAppSettings() {
        val settingsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        ).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        this.startActivity(settingsIntent)
    }

    private fun openLocationSettings() {
        runCatching {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                .let { this.startActivity(it) }
        }.getOrElse {
            // Falls back to the app details screen if no activity handles the location settings
            // intent.
            this.openAppSettings()
        }
    }

    private fun requestEnableLocationService() {
        IceLocationManager.getInstance().requestEnableLocationService(
            this,
            REQUEST_CHECK_LOCATION_SETTINGS,
            object : IceLocationManager.LocationSettingsCallback {
                override fun locationEnablingError(error: Throwable?) {
                    error?.let { IceLogger.e("RequestLocationAccessActivity", "Failed to enable location access", it) }

                    // When the in-app enable request fails, the user is sent to the system
                    // location settings and the result is checked again in onResume.
                    this@RequestLocationAccessActivity.openLocationSettings()
                }
            }
        )
    }

    private fun hasPermissions(): Boolean {
        // Both fine and coarse location must be granted; holding only coarse location counts as
        // not having permission.
        return ContextCompat.checkSelfPermission(this@RequestLocationAccessActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this@RequestLocationAccessActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun isLocationEnabled() = IceLocationManager.getInstance().isLocationEnabledInDevice(
        this
    )


    class RequestLocationAccessContract : ActivityResultContract<Unit, Boolean>() {

        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(context, RequestLocationAccessActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // Any result other than RESULT_OK, including a back press, maps to false.
            return resultCode == Activity.RESULT_OK
        }
    }
}
