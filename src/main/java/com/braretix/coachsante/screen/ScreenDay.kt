package com.braretix.coachsante.screen

import kotlinx.serialization.Serializable

/**
 * Usage téléphone du jour `date` : temps d'écran, nb d'activations,
 * déverrouillages, top apps et bloc nuit éventuel.
 */
@Serializable
data class ScreenDay(
    val date: String,
    val totalMin: Int,
    val screenOns: Int,
    val unlocks: Int,
    val topApps: List<AppUse> = emptyList(),
    val night: ScreenNight? = null,
    val partial: Boolean = false,
    val updatedAt: Long = 0,
)
