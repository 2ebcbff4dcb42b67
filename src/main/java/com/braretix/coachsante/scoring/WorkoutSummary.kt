/*
 * Holds one workout's summary as an immutable serializable value: identifiers, a category, start
 * and end times, nullable metrics and per-zone minutes.
 */
package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/**
 * Because effort and steps have null defaults, kotlinx.serialization treats them as optional, so
 * input without those keys still decodes.
 */
@Serializable
data class WorkoutSummary(
    val id: String,
    val origin: String,
    val typeLabel: String,
    val category: WorkoutCategory,
    val start: Long,
    val end: Long,
    val minutes: Int,
    val kcal: Double?,
    val distanceM: Double?,
    val avgHr: Double?,
    val maxHr: Double?,
    val trimp: Double,
    val zoneMinutes: List<Double>,
    val hrRecovery1: Double?,
    val lastModified: Long,
    val effort: Double? = null,
    val steps: Long? = null
)
