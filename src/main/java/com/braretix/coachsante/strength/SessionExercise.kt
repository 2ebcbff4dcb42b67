/*
 * Serializable record of one exercise as logged in a session, with its sets, rest options,
 * superset group, notes and flags.
 */
package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Each new instance gets a fresh uid from newId unless one is passed, while data class copy()
 * keeps the existing uid.
 */
@Serializable
data class SessionExercise(
    val uid: String = newId(),
    val exerciseId: String,
    val name: String,
    val muscles: List<String> = emptyList(),
    val sets: List<SetEntry> = emptyList(),
    val restSec: Int? = null,
    val autoRest: Boolean? = null,
    val supersetGroup: String? = null,
    val notes: String? = null,
    val bodyweight: Boolean = false,
    val timed: Boolean = false
)
