/*
 * Names the selectable time spans, each mapping an end day to an inclusive date window and moving
 * that end day back or forward by one span.
 */
package com.braretix.coachsante.ui.screens.activity

import java.time.LocalDate

enum class Period(val label: String) {
    D("Jour"),
    W("7J"),
    M("30J"),
    Q("3M"),
    Y("1A"),
    YTD("YTD");

    /**
     * Bounds are inclusive: W's minus 6 days gives 7 days, M's minus 29 gives 30.
     */
    fun window(end: LocalDate): Pair<LocalDate, LocalDate> =
        when (this) {
            D -> end to end
            W -> end.minusDays(6) to end
            M -> end.minusDays(29) to end
            Q -> end.minusMonths(3).plusDays(1) to end
            Y -> end.minusYears(1).plusDays(1) to end
            YTD -> end.withDayOfYear(1) to end
        }

    fun shift(end: LocalDate, dir: Int): LocalDate =
        when (this) {
            D -> end.plusDays(dir.toLong())
            W -> end.plusDays(7L * dir)
            M -> end.plusDays(30L * dir)
            Q -> end.plusMonths(3L * dir)
            Y, YTD -> end.plusYears(dir.toLong())
        }

    companion object {
        /**
         * Lists every period except the single day D.
         */
        fun getRanges(): List<Period> = entries.filter { it != D }
    }
}
