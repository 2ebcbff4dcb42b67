/*
 * Lists the two stress-card styles with their label and description, and turns a stored name back
 * into a style.
 */
package com.braretix.coachsante.data.prefs

/** Le "style" de la carte stress. */
enum class StressStyle(val label: String, val desc: String) {
    WAVE("La vague", "La courbe de ton stress sur la journée, nuit et séances repérées, et une phrase qui résume."),
    WEATHER("Météo intérieure", "Ton stress raconté comme un ciel (soleil, nuages, averses), avec une prévision heure par heure.");

    companion object {
        /**
         * The name must match exactly, so a null, unknown or differently cased name gives WAVE.
         */
        fun parse(s: String?): StressStyle = entries.firstOrNull { it.name == s } ?: WAVE
    }
}
