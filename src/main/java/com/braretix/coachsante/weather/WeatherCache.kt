/*
 * Serializable weather snapshot for a coordinate: fetch time, optional current conditions, daily
 * entries.
 */
package com.braretix.coachsante.weather

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class WeatherCache(
    val fetchedAt: Long,
    val lat: Double,
    val lon: Double,
    val city: String? = null,
    val currentTemp: Double? = null,
    val currentCode: Int? = null,
    val days: List<DayWeather> = emptyList(),
) {
    /**
     * Matches LocalDate.toString(), yyyy-MM-dd, against stored dates; first match or null.
     */
    fun day(d: LocalDate): DayWeather? = days.firstOrNull { it.date == d.toString() }
}
