package com.braretix.coachsante.sport

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode a block that omits any key;
 * distance, duration and recovery may stay null.
 */
@Serializable
data class CardioBlock(
    val phase: Phase = Phase.MAIN,
    val sets: Int = 1,
    val reps: Int = 1,
    val distanceM: Int? = null,         // distance en mètres
    val seconds: Int? = null,           // durée en secondes
    val intensity: String = "",
    val stroke: Stroke? = null,
    val recoverySec: Int? = null,       // récupération SECONDES
    val recoveryM: Int? = null,         // récupération MÈTRES
    val recoveryKind: String = "",
    val sendOffSec: Int? = null,        // départ toutes les X s
    val setRestSec: Int? = null,        // repos entre les séries (sec)
    val note: String = "",
)
