/*
 * Lists the goal types; each carries its display label, cadence and target bounds (default, min,
 * max, step). title and targetLabel turn an integer target into French display text, with a
 * formatting rule per kind. Time-of-day targets are minutes since midnight, and clock renders them
 * as HH:MM.
 */
package com.braretix.coachsante.goals

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

enum class GoalKind(
    val label: String,
    val cadence: GoalCadence,
    val defaultTarget: Int,
    val min: Int,
    val max: Int,
    val step: Int,
) {
    /**
     * Target is minutes since midnight. It may run past 1440: the max 26 * 60 = 1560 is 02:00 the
     * next day, and the default 1380 is 23:00.
     */
    BEDTIME_BEFORE("Coucher avant une heure", GoalCadence.DAILY, 23 * 60, 20 * 60, 26 * 60, 15),
    SLEEP_BANK("Banque de sommeil à l'équilibre", GoalCadence.DAILY, 0, -120, 120, 15),
    SESSIONS_PER_WEEK("Séances par semaine", GoalCadence.WEEKLY, 3, 1, 14, 1),
    STEPS_PER_DAY("Pas par jour", GoalCadence.DAILY, 8000, 2000, 30000, 500),
    HRV_UP("VFC en hausse", GoalCadence.WEEKLY, 0, 0, 0, 1),
    BEDTIME_REGULARITY("Coucher régulier", GoalCadence.DAILY, 30, 10, 90, 5),
    CUSTOM("Objectif sur mesure", GoalCadence.DAILY, 0, 0, 0, 1);

    fun title(target: Int): String = when (this) {
        BEDTIME_BEFORE -> "Couché avant ${clock(target)}"
        // A target of 0 shows no sign. Otherwise the sign is the Unicode minus U+2212, not a
        // hyphen: -30 gives "≥ −30 min".
        SLEEP_BANK -> if (target == 0) "Banque de sommeil ≥ 0"
        else "Banque de sommeil ≥ ${if (target > 0) "+" else "−"}${abs(target)} min"
        SESSIONS_PER_WEEK -> "$target séance${if (target > 1) "s" else ""} par semaine"
        // French grouping inserts a narrow or ordinary no-break space. Both are replaced with a
        // plain space, so 8000 becomes "8 000".
        STEPS_PER_DAY -> "${NumberFormat.getIntegerInstance(Locale.FRENCH).format(target).replace('\u202F', ' ').replace('\u00A0', ' ')} pas par jour"
        HRV_UP -> "VFC en hausse"
        BEDTIME_REGULARITY -> "Coucher régulier (± $target min)"
        CUSTOM -> "Objectif sur mesure"
    }

    fun targetLabel(target: Int): String = when (this) {
        BEDTIME_BEFORE -> clock(target)
        // Unlike title, 0 counts as non-negative here and prints "+0 min".
        SLEEP_BANK -> "${if (target >= 0) "+" else "−"}${abs(target)} min"
        SESSIONS_PER_WEEK -> "$target / sem."
        STEPS_PER_DAY -> "$target pas"
        HRV_UP -> "Moyenne de la semaine ≥ 4 semaines d'avant"
        BEDTIME_REGULARITY -> "± $target min"
        CUSTOM -> target.toString()
    }

    /**
     * False for exactly the two kinds whose min and max are both 0.
     */
    val hasTarget: Boolean get() = this != HRV_UP && this != CUSTOM

    companion object {
        /** Minutes depuis minuit → "23:00" (accepte les heures > 24 h). */
        fun clock(m: Int): String {
            // The double modulo keeps negatives in 0..1439: 1500 gives 60 ("01:00"), and -30 gives
            // 1410 ("23:30").
            val x = ((m % 1440) + 1440) % 1440
            return "%02d:%02d".format(x / 60, x % 60)
        }
    }
}
