/*
 * Holds one parsed workout: optional distance and energy totals, each paired with its own unit
 * string, plus statistics, string metadata, and the source, device, time span and ordinal required
 * by AppleItem.
 */
package com.braretix.coachsante.importer.parser

import java.time.OffsetDateTime

data class AppleWorkout(
    val activityType: String,
    val totalDistance: Double?,
    val totalDistanceUnit: String?,
    val totalEnergyBurned: Double?,
    val totalEnergyBurnedUnit: String?,
    val statistics: List<WorkoutStatistic>,
    val metadata: Map<String, String>,
    override val sourceName: String,
    override val device: DeviceInfo?,
    override val start: OffsetDateTime?,
    override val end: OffsetDateTime?,
    override val ordinal: Long,
) : AppleItem {
    /**
     * Every workout reports the same constant key, whatever its activityType.
     */
    override val key: String get() = WORKOUT_KEY

    companion object { const val WORKOUT_KEY = "Workout" }
}
