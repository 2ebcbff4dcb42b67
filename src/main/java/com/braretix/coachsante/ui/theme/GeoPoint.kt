package com.braretix.coachsante.ui.theme

/**
 * Le ciel et l'apparence automatique situent le soleil avec le point de sport/ : ce nom y
 * renvoie.
 */
typealias GeoPoint = com.braretix.coachsante.sport.GeoPoint

/** Point sans horodatage, fait d'une latitude et d'une longitude. */
fun GeoPoint(lat: Double, lon: Double): GeoPoint = GeoPoint(0L, lat, lon)
