package com.braretix.coachsante.scoring

import com.braretix.coachsante.data.HealthState
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Régularité du coucher sur les ~10 dernières nuits jusqu'à [compute]'s date : dispersion des
 * endormissements autour de leur médiane (sur le cercle des heures) et dérive de la dernière nuit.
 */
object RegularityScore {
    /** [shiftMinutes] : dernière nuit moins la médiane (+ = plus tard) ; [consistencyMinutes] : écart moyen. */
    data class Result(val shiftMinutes: Int, val consistencyMinutes: Int, val nights: Int)

    /** Null under [MIN_NIGHTS] nights with sleep in the window. */
    fun compute(state: HealthState, date: LocalDate): Result? {
        val onsets = state.history(date, NIGHTS).mapNotNull { it.sleep }.map { state.clock.minuteOfDay(it.onset) }
        if (onsets.size < MIN_NIGHTS) return null
        val median = TonightPlan.circularMedian(onsets) ?: return null
        // Signed distance to the median, wrapped into [-720, 720).
        val dev = onsets.map { ((it - median) % 1440 + 1440 + 720) % 1440 - 720 }
        return Result(dev.last(), dev.map { abs(it) }.average().roundToInt(), onsets.size)
    }

    private const val NIGHTS = 10
    private const val MIN_NIGHTS = 4
}
