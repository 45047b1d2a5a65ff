package com.tornelia.icedroidplus.core.mobilekey.persistence.db

/**
 * Where a stored reservation's key may be activated (columns geofence_latitude, geofence_longitude,
 * geofence_radius_m).
 */
data class GeofenceEntity(val lat: Double, val lon: Double, val radiusM: Float)
