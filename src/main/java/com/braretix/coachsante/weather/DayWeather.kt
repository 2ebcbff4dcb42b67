/*
 * Serializable record of one local day's weather code and temperature range.
 */
package com.braretix.coachsante.weather

import kotlinx.serialization.Serializable

@Serializable
data class DayWeather(
    val date: String, // yyyy-MM-dd (local)
    val code: Int,
    val tMax: Double,
    val tMin: Double,
)
