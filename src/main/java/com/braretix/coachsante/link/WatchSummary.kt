package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/** Résumé sérialisable d'une séance. */
@Serializable
data class WatchSummary(
    val sessionId: String,
    val name: String,
    val minutes: Int,
    val sets: Int,
    val volumeKg: Int,
    val rpe: Int? = null,
    val feeling: String? = null,
    val bubble: String? = null,
)
