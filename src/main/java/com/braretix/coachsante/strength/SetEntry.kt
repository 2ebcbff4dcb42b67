package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/** A single set: targets plus optional logged results. */
@Serializable
data class SetEntry(
    val uid: String = newId(),
    val type: SetType = SetType.NORMAL,
    val targetReps: Int = 10,
    val targetWeight: Double = 0.0,
    val targetRir: Int? = 2,
    val restSec: Int? = null,
    val tempo: String? = null,
    val notes: String? = null,
    // runtime / logging fields
    val state: SetState = SetState.TODO,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val reps: Int? = null,
    val weight: Double? = null,
    val rir: Int? = null,
    val restStartedAt: Long? = null,
    val restEndedAt: Long? = null,
    val seconds: Int? = null, // для timed
)
