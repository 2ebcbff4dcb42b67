package com.braretix.coachsante.ai

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Calcul des échéances du rapport de santé : date de mise à jour, fenêtre de données, libellés. */
object ReportSchedule {

    private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

    /** Date (jour) à laquelle un rapport a été rédigé. */
    fun dateOf(ms: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /** Date prévue de la prochaine mise à jour — null si aucun rapport n'a encore été rédigé. */
    fun nextUpdate(report: HealthReport?, freq: ReportFrequency, zone: ZoneId = ZoneId.systemDefault()): LocalDate? =
        report?.let { freq.next(dateOf(it.generatedAt, zone)) }

    /** Vrai si le rapport n'existe pas ou si l'échéance est atteinte (mise à jour possible). */
    fun isDue(report: HealthReport?, freq: ReportFrequency, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        // With no report yet, an update is due at once.
        val next = nextUpdate(report, freq, zone) ?: return true
        // Due on the scheduled day itself, not only after it.
        return !today.isBefore(next)
    }

    /**
     * Période de données étudiée par un rapport : les N derniers jours écoulés,
     * jusqu'à la veille inclus ([today] exclu).
     */
    fun window(freq: ReportFrequency, today: LocalDate): ClosedRange<LocalDate> = window(freq.windowDays, today)

    /**
     * Ends yesterday: days=7 and today the 10th give the 3rd to the 9th, seven days inclusive;
     * days <= 0 gives an empty range.
     */
    fun window(days: Int, today: LocalDate): ClosedRange<LocalDate> =
        today.minusDays(days.toLong())..today.minusDays(1)

    /**
     * Dates more than a day away use the French long format: weekday, day, month.
     */
    fun dayLabel(d: LocalDate, today: LocalDate): String = when (d) {
        today -> "aujourd'hui"
        today.plusDays(1) -> "demain"
        today.minusDays(1) -> "hier"
        else -> dayFmt.format(d)
    }

    fun inDays(d: LocalDate, today: LocalDate): String {
        val n = d.toEpochDay() - today.toEpochDay()
        return when {
            // Overdue dates, where n is negative, also read as today.
            n <= 0 -> "aujourd'hui"
            n == 1L -> "demain"
            else -> "dans $n jours"
        }
    }
}
