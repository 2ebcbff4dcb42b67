/*
 * Lists session metrics, each pairing a lookup key with a French display title, and maps a stored
 * key back to its metric.
 */
package com.braretix.coachsante.ui.screens.activity

enum class SessionMetric(val key: String, val title: String) {
    EFFORT("effort", "Effort de la séance"),
    DURATION("duration", "Durée"),
    KCAL("kcal", "Énergie active"),
    DISTANCE("distance", "Distance"),
    AVG_HR("avg_hr", "FC moyenne"),
    MAX_HR("max_hr", "FC max"),
    MIN_HR("min_hr", "FC min"),
    TRIMP("trimp", "Charge cardiaque"),
    ZONES("zones", "Zones de fréquence cardiaque"),
    FOCUS("focus", "Focus cardio"),
    HRR("hrr", "Récupération de la FC"),
    RPE("rpe", "Effort perçu"),
    SHARE("share", "Répartition musculation"),
    MUSCLE_LOAD("muscle_load", "Charge musculaire"),
    VOLUME("volume", "Volume soulevé");

    companion object {
        /**
         * Matching is exact and case-sensitive: "hrr" gives HRR, but "HRR" or any unknown key
         * falls back to EFFORT.
         */
        fun of(key: String) = entries.firstOrNull { it.key == key } ?: EFFORT
    }
}
