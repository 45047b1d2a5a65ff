package com.tornelia.icedroidplus.core.mobilekey.persistence

import android.location.Location

/**
 * Defines a geofence region.
 *
 * @property lat The center latitude of the region
 * @property lon The center longitude of the region
 * @property radiusM The region radius
 */
data class Geofence(val lat: Double, val lon: Double, val radiusM: Float) {

    /**
     * Generates an [android.location.Location] based on the
     * center coordinate of the region
     */
    fun asLocation(): Location {
        // The provider name only labels the location; accuracy, time and altitude stay unset.
        val loc = Location("Geofence")
        loc.latitude = lat
        loc.longitude = lon
        // Radius is left out, so distance checks must compare against radiusM separately.
        return loc
    }
}
