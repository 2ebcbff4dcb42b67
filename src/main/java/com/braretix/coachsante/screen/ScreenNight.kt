package com.braretix.coachsante.screen

import kotlinx.serialization.Serializable

/** Une nuit : onset/wake, et prise d'écran juste avant le coucher. */
@Serializable
data class ScreenNight(
    val onset: Long,             // endormissement (epoch ms)
    val wake: Long,
    val lastUse: Long? = null,   // dernière interaction écran
    val gapMin: Int? = null,     // minutes entre lastUse et onset
    val hourBeforeMin: Int = 0,  // temps d'utilisation écran dans l'heure précédant l'onset
    val inBedMin: Int = 0,       // épisode en lit en min
    val nightMin: Int = 0,       // total écran de nuit (onset -> wake)
    val nightWakes: Int = 0,     // nombre d'allumages d'écran dans l'épisode
    val lastUseLocalMin: Int = -1, // heure locale (min après minuit) de la dernière interaction
    val onsetLocalMin: Int = -1    // heure locale de l'endormissement
)
