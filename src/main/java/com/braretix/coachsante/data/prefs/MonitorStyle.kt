/*
 * Lists the ways to display measurements against the usual range, each with a title and a
 * description shown to the user.
 */
package com.braretix.coachsante.data.prefs

/** Façon d'afficher tes mesures par rapport à ta plage habituelle. */
enum class MonitorStyle(val label: String, val desc: String) {
    TREND("Tendance de la semaine", "Tes 7 derniers jours sur ta plage habituelle : tu vois si ça monte ou si ça baisse."),
    GAP("Écart à ta normale", "Une seule carte : chaque mesure placée de « plus bas » à « plus haut » autour de ta normale."),
    RINGS("Anneaux", "Chaque mesure dans un anneau Halyn : l'arc vert est ta plage, le point la valeur du jour.");

    companion object {
        /**
         * Matches the exact, case-sensitive constant name, so null, an unknown value or "gap" all
         * fall back to TREND.
         */
        fun parse(s: String?) = entries.firstOrNull { it.name == s } ?: TREND
    }
}
