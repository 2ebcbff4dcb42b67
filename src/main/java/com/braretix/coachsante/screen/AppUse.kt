package com.braretix.coachsante.screen

import kotlinx.serialization.Serializable

/** Temps d'écran d'une app, en minutes. */
@Serializable
data class AppUse(val pkg: String, val label: String, val minutes: Int)
