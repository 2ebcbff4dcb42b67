package com.braretix.coachsante.ai

enum class ReportPeriod(
    val label: String,
    /** Tournure française du libellé (« du mois »). */
    val of: String,
    /** Fenêtre de données étudiée, en jours, jusqu'à la veille. */
    val windowDays: Int,
    /** Clé de ce rapport. */
    val key: String,
) {
    WEEK("Semaine", "de la semaine", 7, "health_report.current"),
    MONTH("Mois", "du mois", 30, "health_report.month"),
    /**
     * In leap years the 365-day window covers 365 of the past 366 days.
     */
    YEAR("Année", "de l'année", 365, "health_report.year");

    /** Cadence de régénération : la période courante suit la fréquence choisie, les autres sont mensuelles. */
    fun cadence(weekChoice: ReportFrequency): ReportFrequency =
        if (this == WEEK)
            // Le rapport de la semaine n'est jamais régénéré mensuellement.
            if (weekChoice == ReportFrequency.MONTHLY) ReportFrequency.WEEKLY else weekChoice
        else ReportFrequency.MONTHLY

    companion object {
        /**
         * An unknown or null name falls back to WEEK, like ReportFrequency.of falling back to
         * weekly.
         */
        fun of(name: String?): ReportPeriod =
            entries.find { it.name == name } ?: WEEK
    }
}
