package com.braretix.coachsante.ai

import java.time.LocalDate

enum class ReportFrequency(val label: String, val short: String) {
    EVERY_3_DAYS("Tous les 3 jours", "3 jours"),
    WEEKLY("Chaque semaine", "Semaine"),
    MONTHLY("Chaque mois", "Mois");

    /** Date de la prochaine mise à jour prévue, à partir de la date de la précédente. */
    fun next(last: LocalDate): LocalDate = when (this) {
        EVERY_3_DAYS -> last.plusDays(3)
        WEEKLY -> last.plusWeeks(1)
        // plusMonths clamps to month end: January 31 gives February 28, or 29 in leap years.
        MONTHLY -> last.plusMonths(1)
    }

    /** Fenêtre de données étudiée, en jours. */
    val windowDays: Int
        get() = when (this) {
            // Three-day reports still study seven days, not three.
            EVERY_3_DAYS, WEEKLY -> 7
            MONTHLY -> 30
        }

    companion object {
        /** Par défaut : hebdomadaire. */
        val DEFAULT = WEEKLY

        /** Fréquences proposées au choix. */
        val WEEK_CHOICES = listOf(EVERY_3_DAYS, WEEKLY)

        /**
         * An unknown or null name falls back to WEEKLY rather than throwing.
         */
        fun of(name: String?): ReportFrequency =
            entries.find { it.name == name } ?: DEFAULT
    }
}
