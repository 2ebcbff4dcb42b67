/*
 * Defines the report sections, each with a lookup key, a French display label and a hint
 * describing what it covers; of maps a key back to its section.
 */
package com.braretix.coachsante.ai

/** Les sept rubriques du rapport de santé. */
enum class ReportSection(val key: String, val label: String, val hint: String) {
    GLOBAL("global", "Santé globale", "vue d'ensemble : scores de sommeil, de récupération et d'effort, tendance générale"),
    BIO_AGE("age_bio", "Âge biologique", "âge biologique, écart à l'âge réel, évolution, facteurs qui rajeunissent ou vieillissent"),
    BODY("corps", "Corps", "poids, masse grasse, masse maigre, VO₂ max et, si elle existe, la dernière analyse morphologique"),
    SLEEP("sommeil", "Sommeil", "durée, régularité des horaires, qualité"),
    RECOVERY("recuperation", "Récupération et stress", "VFC, FC au repos, score de récupération, stress de la journée"),
    ACTIVITY("activite", "Activité sportive", "séances, minutes, types d'activité, pas, intensité"),
    JOURNAL("journal", "Habitudes du journal", "habitudes notées dans le journal et leur fréquence");

    companion object {
        /**
         * Matches on key rather than on the enum name, and returns null for an unknown key instead
         * of falling back to a default.
         */
        fun of(key: String): ReportSection? = entries.find { it.key == key }
    }
}
