package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Série planifiée dans le plan de séance.
 */
@Serializable
data class PlannedSet(
    val type: SetType = SetType.NORMAL,
    val reps: Int = 10,
    val weight: Double = 0.0,
    val rir: Int? = 2,
    val restSec: Int? = null,
    val seconds: Int? = null,
)
