package com.braretix.coachsante.ui.screens.strength

/** Ressenti demandé après une série : une émotion associée à une valeur de [rpe]. */
enum class Feeling(val label: String, val rpe: Int, val emoji: String) {
    VERY_EASY("Très facile", 2, "😌"),
    EASY("Facile", 4, "🙂"),
    MODERATE("Modéré", 6, "😤"),
    HARD("Difficile", 8, "🥵"),
    VERY_HARD("Très difficile", 9, "😵"),
    EXHAUSTING("Épuisant", 10, "🫠");

    companion object {
        /** Ressenti correspondant à une valeur de RPE. */
        fun forRpe(rpe: Int) = when {
            // Every Int maps to a feeling: 3 gives EASY, 7 HARD, zero or negative VERY_EASY, above
            // 10 EXHAUSTING.
            rpe <= 2 -> VERY_EASY
            rpe <= 4 -> EASY
            rpe <= 6 -> MODERATE
            rpe <= 8 -> HARD
            rpe == 9 -> VERY_HARD
            else -> EXHAUSTING
        }
    }
}
