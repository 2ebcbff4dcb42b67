package com.braretix.coachsante.alarm

import kotlinx.serialization.Serializable

/** Une epoch de mesure pendant le sommeil : instant, activité, fréquence cardiaque optionnelle. */
@Serializable
data class Epoch(
    val t: Long,
    val activity: Float,
    val hr: Float? = null,
)
