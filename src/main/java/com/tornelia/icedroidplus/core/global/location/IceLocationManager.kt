/*
 * Wraps the Play services fused location and settings APIs to fetch the device position, ask the
 * user to turn location on, and measure distances. getLocation and getLastKnownLocation first run
 * isLocationEnabledInDevice, and when that fails they hand the listener null and return false.
 * Otherwise they deliver the result on the main thread through the shared main-looper handler.
 * getLocation races a live high-accuracy update against a delayed fallback to the last known fix,
 * and a shared flag lets only the first of them reach the listener. calculateDistance applies the
 * haversine formula and picks kilometres or miles from a cached setting.
 */
package com.tornelia.icedroidplus.core.global.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.tornelia.icedroidplus.core.global.utility.IceCache
import com.tornelia.icedroidplus.core.global.utility.IceLogger

import java.util.concurrent.TimeUnit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object IceLocationManager {
    const val TAG = "IceLocationManager"

    /**
     * Mean earth radii, used as the multiplier that turns an angular distance in radians into
     * miles or kilometres.
     */
    private const val AVG_EARTH_RAD_MI = 3958.76
    private const val AVG_EARTH_RAD_KM = 6371.0

    /**
     * Every listener call is posted through this handler, and its looper also receives the
     * location updates, so all callback work runs on the main thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun getInstance() = this

    // Create a Location object with valid values
    fun createLocation(latitude: Double, longitude: Double, radius: Float): Location? {
        // Out-of-range input gives null rather than an exception; for example a radius of 0f
        // returns null.
        if (!isValidCoordinates(latitude, longitude, radius)) return null
        val loc = Location("flp")
        loc.latitude = latitude
        loc.longitude = longitude
        // Location.accuracy is in metres, so radius is read as a metre radius.
        loc.accuracy = radius
        return loc
    }

    /**
     * A true result only means the request was registered; the location arrives later through the
     * listener.
     */
    fun getLocation(context: Context, listener: OnLocationRetrievedListener): Boolean {
        // Verify for location permission
        if (!isLocationEnabledInDevice(context)) {
            // On this path the listener is called synchronously on the caller's thread, not posted
            // like the other paths.
            listener.locationRetrieved(null)
            return false
        }

        try {
            val fusedLocation = LocationServices.getFusedLocationProviderClient(context)
            // The request asks for a high-accuracy fix, waits for an accurate one, stops after one
            // minute, and may batch updates for up to ten seconds.
            val locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                isWaitForAccurateLocation = true
                setExpirationDuration(TimeUnit.MINUTES.toMillis(1))
                maxWaitTime = TimeUnit.SECONDS.toMillis(10)
            }

            fusedLocation.requestLocationUpdates(locationRequest, object :
                LocationCallback() {
                // Both the live update and the fallback check this flag, and both run on the main
                // thread, so the listener gets at most one call.
                var hasFired = false

                init {
                    // Fall back to the last known location if no update arrived in time
                    mainThreadHandler.postDelayed({
                        fusedLocation.lastLocation.addOnSuccessListener {
                            if (!hasFired) {
                                hasFired = true
                                IceLogger.w(
                                    TAG,
                                    "Location is not available within 10 seconds - fallback to last location"
                                )
                                mainThreadHandler.post { listener.locationRetrieved(it) }
                            }
                        }
                    }, TimeUnit.SECONDS.toMillis(12))
                }

                override fun onLocationResult(locationResult: LocationResult) {
                    val newLocation = locationResult.lastLocation
                    // A FilteringLocationListener can reject an update by returning false.
                    // hasFired then stays false, so a later update or the fallback can still
                    // deliver a result. Other listeners accept the first update.
                    if (listener !is FilteringLocationListener || listener.filter(newLocation)) {
                        if (!hasFired) {
                            hasFired = true
                            mainThreadHandler.post {
                                listener.locationRetrieved(locationResult.lastLocation)
                            }
                        }
                    }
                }
            }, mainThreadHandler.looper)
            return true
        } catch (e: SecurityException) {
            IceLogger.e(TAG, "Location permission denied", e)
            return false
        }
    }

    /**
     * Returns the cached fix without asking for a new one.
     */
    fun getLastKnownLocation(context: Context, listener: OnLocationRetrievedListener): Boolean {
        // Verify for location permission
        if (!isLocationEnabledInDevice(context)) {
            listener.locationRetrieved(null)
            return false
        }

        try {
            val fusedLocation = LocationServices.getFusedLocationProviderClient(context)
            fusedLocation.lastLocation.addOnCompleteListener {
                mainThreadHandler.post {
                    // A successful task can still carry a null result when no fix is cached, so
                    // the listener must handle null on either branch.
                    if (it.isSuccessful) listener.locationRetrieved(it.result)
                    else listener.locationRetrieved(null)
                }
            }
            return true
        } catch (e: SecurityException) {
            IceLogger.e(TAG, "Location permission denied", e)
            return false
        }
    }

    // Listener to get returned location from device using FusedLocationProviderClient
    interface OnLocationRetrievedListener {
        fun locationRetrieved(location: Location?)
    }

    /**
     * Only getLocation consults the filter; getLastKnownLocation delivers whatever fix is cached.
     */
    interface FilteringLocationListener : OnLocationRetrievedListener {
        fun filter(newLocation : Location?): Boolean
    }

    /**
     * Verify first if user has granted the location permission.
     * If yes, then verify if location service is enabled.
     */
    fun isLocationEnabledInDevice(context: Context, requireAllLocationPermissions: Boolean = false): Boolean {
        val fineLocationPermissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseLocationPermissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        val locationPermissionState = if (requireAllLocationPermissions) {
            fineLocationPermissionState && coarseLocationPermissionState
        } else {
            fineLocationPermissionState || coarseLocationPermissionState
        }

        if (locationPermissionState) {
            // Verify if location service is enabled
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return kotlin.runCatching { LocationManagerCompat.isLocationEnabled(locationManager) }.getOrDefault(false)
        }

        return false
    }

    /**
     * Request user to enable location service by showing an activity for result.
     */
    @JvmStatic
    fun requestEnableLocationService(activity: Activity, requestCode: Int, callback: LocationSettingsCallback) {
        val locationRequest = LocationRequest.create().apply { priority = LocationRequest.PRIORITY_HIGH_ACCURACY }
        // setNeedBle(true) adds Bluetooth Low Energy scanning to the settings being checked.
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setNeedBle(true)
        // Passing the activity ties the listener to its lifecycle, so the listener is removed when
        // the activity stops.
        LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).addOnCompleteListener(activity) { task ->
            try {
                task.getResult(ApiException::class.java)
                // Do nothing here since settings are now on
            } catch (e: ApiException) {
                IceLogger.w(TAG, "Location permission denied", e)
                when (e.statusCode) {
                    CommonStatusCodes.RESOLUTION_REQUIRED -> {
                        if (e is ResolvableApiException) {
                            // If the resolution cannot be started, that error goes to the callback
                            // instead.
                            kotlin.runCatching { e.startResolutionForResult(activity, requestCode) }.onFailure { callback.locationEnablingError(it) }
                        } else {
                            callback.locationEnablingError(null)
                        }
                    }
                    else -> callback.locationEnablingError(null)
                }
            } catch (t: Throwable) {
                // This catches failures that getResult does not raise as ApiException.
                IceLogger.w(TAG, "Location permission denied", t)
                callback.locationEnablingError(t)
            }
        }
    }

    /**
     * Listener used to return any errors related to enabling the location
     * */
    interface LocationSettingsCallback {
        fun locationEnablingError(e: Throwable?)
    }

    /**
     * Calculate Distance of current location versus destination (Receiver)
     * @param currentLat lat of start location
     * @param currentLng long of start location
     * @param destinationLat lat of destination location
     * @param destinationLng long of destination location
     * */
    @JvmStatic
    fun calculateDistance(
        context: Context,
        currentLat: Double,
        currentLng: Double,
        destinationLat: Double,
        destinationLng: Double
    ) : Int {
        // Haversine: a is the squared half-chord between the points, and c is their angular
        // distance in radians. For example, one degree of latitude on the same meridian gives c ≈
        // 0.017453, which is 111 km or 69 miles.
        val dLat = Math.toRadians((currentLat - destinationLat))
        val dLng = Math.toRadians((currentLng - destinationLng))

        val a = sin(dLat / 2) * sin(dLat / 2) + (cos(Math.toRadians(currentLat)) *
                cos(Math.toRadians(destinationLat)) * sin(dLng / 2) * sin(dLng / 2))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // A true cached value selects kilometres and false selects miles. The result rounds to the
        // nearest whole unit, so points under half a unit apart return 0.
        return (c * if (IceCache.get(
                context,
                "distanceUnit",
                true
            )
        ) AVG_EARTH_RAD_KM else AVG_EARTH_RAD_MI).roundToInt()
    }

    @JvmStatic
    fun isValidCoordinates(lat : Double, lng : Double, rad : Float) : Boolean {
        // The latitude and longitude bounds are inclusive, and the radius must be strictly
        // positive. A NaN fails every comparison, so it returns false.
        return lat >= -90 && lat <= 90 &&
                lng >= -180 && lng <= 180 &&
                rad > 0
    }
}
