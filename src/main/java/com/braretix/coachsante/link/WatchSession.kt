/*
 * Carries a serializable snapshot of a workout session for the watch link: phase, exercise, set
 * progress, rest and pause timing, and logged set values.
 */
package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, name, phase, exercise, setIndex, setCount and load; any other missing
 * property takes its declared default (null, zero, false or empty list).
 */
@Serializable
data class WatchSession(
    val id: String,
    val name: String,
    val activity: String? = null,
    val phase: String,
    val exercise: String,
    val setIndex: Int,
    val setCount: Int,
    val load: String,
    val segments: List<String> = emptyList(),
    val setStartedAt: Long? = null,
    val restEndsAt: Long? = null,
    val restTotalMs: Long = 0,
    val restRemainingMs: Long = 0,
    val startedAt: Long = 0,
    val pausedTotalMs: Long = 0,
    val pausedAt: Long? = null,
    val doneSets: Int = 0,
    val totalSets: Int = 0,
    val next: String? = null,
    val setUid: String? = null,
    val reps: Int? = null,
    val weightKg: Double? = null,
    val rir: Int? = null,
    val timed: Boolean = false,
    val warmupStartedAt: Long? = null,
    val exercises: List<WatchExercise> = emptyList(),
)
