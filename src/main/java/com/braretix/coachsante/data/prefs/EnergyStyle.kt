package com.braretix.coachsante.data.prefs

/** Le "style" de la carte énergie. */
enum class EnergyStyle(val label: String, val desc: String) {
    ORB("L'orbe", "Ton énergie du moment dans l'orbe, qui se remplit et se vide au fil de la journée.");

    companion object {
        /** Null or unknown names fall back to ORB. */
        fun parse(s: String?): EnergyStyle = entries.firstOrNull { it.name == s } ?: ORB
    }
}
