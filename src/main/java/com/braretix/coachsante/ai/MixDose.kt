package com.braretix.coachsante.ai

import kotlinx.serialization.Serializable

/**
 * Dose du mélange : un libellé et un pourcentage.
 */
@Serializable
enum class MixDose(val label: String, val percent: Int) {
    /**
     * The splits read "90/10", "75/25" and "60/40".
     */
    HINT("une pointe", 10),
    SOME("un peu", 25),
    LOTS("beaucoup", 40);

    /** Le rapport (100 - pourcentage)/pourcentage, par exemple « 60/40 ». */
    val split: String get() = "${100 - percent}/$percent"
}
