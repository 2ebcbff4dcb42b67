package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/** Réglages musculation sérialisables. */
@Serializable
data class StrengthPrefs(
    val defaultRestSec: Int = 120,
    val autoRest: Boolean = true,
    val warnBeforeEnd: Boolean = true,
    /** Émettre un son en fin de repos. */
    val restSound: Boolean = true,
    /** Manière de prévenir de la fin du repos. */
    val restAlert: RestAlert = RestAlert.FULL,
)
