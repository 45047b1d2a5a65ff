package com.allatro.mobilesdk.digitalkey.api

data class Geofence(val lat: Double, val lon: Double, val radiusM: Float) {
    companion object {
        /**
         * The default geofence radius, in meters.
         */
        const val DEFAULT_GEOFENCE_RADIUS = 1000.0f
    }
}
