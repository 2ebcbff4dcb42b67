/*
 * Serializable timestamped GPS fix whose altitude is optional and defaults to null when missing.
 */
package com.braretix.coachsante.sport

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(val t: Long, val lat: Double, val lon: Double, val alt: Double? = null)
