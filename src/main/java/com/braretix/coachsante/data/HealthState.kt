package com.braretix.coachsante.data

import com.braretix.coachsante.scoring.DayClock
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.PhysioRef
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusPeriod
import com.braretix.coachsante.scoring.StatusTimeline

import java.time.LocalDate
import java.time.ZoneId

/**
 * État des données de santé : jours, scores, référence physiologique et périodes de statut.
 */
data class HealthState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val days: List<DayMetrics> = emptyList(),
    val scores: Map<LocalDate, DayScores> = emptyMap(),
    val ref: PhysioRef = PhysioRef(60.0, 190.0),
    val lastSleepEnd: Long? = null,
    val error: String? = null,
    val updatedAt: Long = 0L,
    val demo: Boolean = false,
    val hcAvailable: Boolean = false,
    val noPermission: Boolean = false,
    val longTerm: LongTerm = LongTerm(),
    val hrMaxDefault: Boolean = false,
    val clock: DayClock = DayClock(ZoneId.systemDefault()),
    val statusPeriods: List<StatusPeriod> = emptyList(),
    val syncBatches: List<Long> = emptyList(),
) {
    /** Lecture O(1) par date, index construit une fois par instance d'état. */
    private val byDate: Map<LocalDate, DayMetrics> by lazy { days.associateBy { it.localDate } }

    /** Période en cours à [now], sauf si elle est de type ACTIVE (null sinon). */
    fun statusNow(now: Long = System.currentTimeMillis()): StatusPeriod? =
        StatusTimeline.at(statusPeriods, now)?.takeIf { it.kind != StatusKind.ACTIVE }

    /**
     * Null when no day has that date; if several days share a local date, the last one in days
     * wins, as associateBy keeps the last.
     */
    fun day(d: LocalDate): DayMetrics? = byDate[d]

    /**
     * Null for a date with no entry in scores.
     */
    fun score(d: LocalDate): DayScores? = scores[d]

    /** Métriques jusqu'à [d] inclus (au plus les [n] derniers jours). */
    fun history(
        d: LocalDate,
        n: Int,
    ): List<DayMetrics> = days.filter { it.localDate <= d }.takeLast(n)

    /**
     * False on an empty list; one day with any data is enough.
     */
    val hasData: Boolean get() = days.any { it.hasAnyData }

    /**
     * Either a delta or an absolute skin temperature on any day counts; an empty list gives false.
     */
    val hasSkinTemp: Boolean get() = days.any { it.skinTempDelta != null || it.skinTempC != null }

    /** Hors chargement : aucune fin de nuit connue, ou dernière fin de nuit de plus de 48 h. */
    fun sleepMissing(now: Long): Boolean =
        !loading && (lastSleepEnd == null || now - lastSleepEnd > 48L * 3_600_000L)
}
