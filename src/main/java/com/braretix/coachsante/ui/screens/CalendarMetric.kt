package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.ui.theme.CoachColors
import java.time.LocalDate

enum class CalendarMetric(val label: String) {
    EFFORT("Effort"),
    RECOVERY("Récupération"),
    SLEEP("Sommeil"),
    STRESS("Stress"),
    ENERGY("Énergie");

    /** Valeur du jour pour cet indicateur, ou `null` si pas de données. */
    fun value(state: HealthState, d: LocalDate): Int? = when (this) {
        EFFORT -> state.score(d)?.effort
        RECOVERY -> state.score(d)?.recovery
        SLEEP -> state.score(d)?.sleep
        // Stress is read from the day record, not the score, so it can be present on a day with no
        // score.
        STRESS -> state.day(d)?.stressAvg
        ENERGY -> state.score(d)?.energy
    }

    /** Couleur pour une valeur : selon les seuils, sauf pour l'effort. */
    fun color(v: Int): Color = when (this) {
        EFFORT -> CoachColors.effortStart
        // With 67 and 34, a value of 67 gives normal, 66 gives warn and 33 gives alert.
        RECOVERY, ENERGY -> band(v, 67, 34)
        SLEEP -> band(v, 80, 60)
        // Stress is inverted, so lower is better: 25 is green, 26 to 50 yellow, 51 and above red.
        STRESS -> if (v <= 25) CoachColors.normal else if (v <= 50) CoachColors.warn else CoachColors.alert
    }

    /** Texte de légende : seuils de la couleur. */
    val legend: String
        get() = when (this) {
            // These legend numbers must stay in step with the thresholds in color().
            EFFORT -> "Anneau rempli selon l'effort du jour (0–100). Une journée moyenne pour toi tourne autour de 40."
            RECOVERY, ENERGY -> "Vert : 67 et plus · jaune : 34 à 66 · rouge : moins de 34."
            SLEEP -> "Vert : 80 et plus · jaune : 60 à 79 · rouge : moins de 60."
            STRESS -> "Stress moyen hors mouvement. Vert : 25 ou moins · jaune : 26 à 50 · rouge : plus de 50."
        }

    /** Normal si v ≥ good, avertissement si v ≥ mid, sinon alerte. */
    private fun band(v: Int, good: Int, mid: Int): Color = when {
        v >= good -> CoachColors.normal
        v >= mid -> CoachColors.warn
        else -> CoachColors.alert
    }
}
