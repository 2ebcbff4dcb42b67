/*
 * Describes one exercise within a routine, with its planned sets and optional rest and superset
 * settings, serializable via kotlinx.serialization.
 */
package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each construction, so omitting sets yields three new PlannedSet()
 * entries and omitting uid calls newId() again.
 */
@Serializable
data class RoutineExercise(
    val exerciseId: String,
    val name: String,
    val muscles: List<String> = emptyList(),
    val sets: List<PlannedSet> = listOf(PlannedSet(), PlannedSet(), PlannedSet()),
    val restSec: Int? = null,
    val autoRest: Boolean? = null,
    val supersetGroup: String? = null,
    val bodyweight: Boolean = false,
    val timed: Boolean = false,
    val uid: String = newId(),
)
