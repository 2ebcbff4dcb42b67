package com.braretix.coachsante.notify

import java.time.DayOfWeek

/**
 * Dette de sommeil accumulée sur la semaine, à partir des écarts par nuit.
 * Les nuits inconnues ne comptent pas.
 */
object SleepDebtWeek {
    /** Seuil de dette, en minutes. */
    const val THRESHOLD_MIN = 180
    /** Fenêtre d'envoi : de 17 h à 20 h. */
    const val FROM_MIN = 17 * 60
    /**
     * This bound is exclusive in due, so exactly 20:00 (1200) falls outside the window.
     */
    const val UNTIL_MIN = 20 * 60
    /**
     * Debt must strictly exceed THRESHOLD_MIN, so exactly 180 minutes sends nothing.
     */
    val DAY: DayOfWeek = DayOfWeek.FRIDAY

    /** Somme des écarts connus par nuit, jamais négative. */
    fun weeklyDebt(nights: List<Pair<Int?, Int?>>): Int =
        nights.sumOf { (inMin, outMin) ->
            if (inMin == null || outMin == null) 0 else outMin - inMin
        }.coerceAtLeast(0)

    /** Une seule note par semaine, le jour fixé, dans la fenêtre horaire. */
    fun due(day: DayOfWeek, nowMin: Int, debtMin: Int, sentThisWeek: Boolean): Boolean =
        !sentThisWeek
            && day == DAY
            && nowMin in FROM_MIN until UNTIL_MIN
            && debtMin > THRESHOLD_MIN
}
