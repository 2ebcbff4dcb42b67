package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.scoring.DayMetrics
import java.time.LocalDate
import java.time.ZoneId

/**
 * Le jour du stress, en 96 tranches de 15 min, avec la dernière mesure,
 * le pic et la moyenne de la journée. Les sommeils, siestes et workouts
 * y sont placés en tranches.
 */
internal class StressDay(d: DayMetrics?, date: LocalDate, zone: ZoneId) {
    /**
     * Padding with 96 nulls and then taking 96 makes values exactly 96 long. Missing slots become
     * null, and any slots past 96 are dropped.
     */
    val values: List<Int?> = (d?.stress.orEmpty() + List<Int?>(96) { null }).take(96)
    private val dayStart: Long = date.atStartOfDay(zone).toInstant().toEpochMilli()
    val known: List<Int> = values.filterNotNull()
    val hi: Int? = known.maxOrNull()
    val avg: Int? = if (known.isEmpty()) null else known.average().toInt()

    /** Dernière tranche mesurée, ou -1. */
    val lastIdx: Int = values.indexOfLast { it != null }
    /**
     * When nothing is measured, lastIdx is -1 and getOrNull gives null.
     */
    val current: Int? = values.getOrNull(lastIdx)
    /**
     * indexOf returns the first slot that reaches the peak, or -1 when there is no measurement.
     */
    val peakIdx: Int = hi?.let { values.indexOf(it) } ?: -1

    /** % de tranches passées sous les 30. */
    val calmPct: Int? = if (known.isEmpty()) null else 100 * known.count { it < 30 } / known.size

    /** Slots du sommeil de nuit et des siestes. */
    val sleeps: List<Pair<Float, Float>> = buildList {
        d?.sleep?.let { add(slot(it.start) to slot(it.end)) }
        d?.naps?.forEach { add(slot(it.start) to slot(it.end)) }
    }.filter { it.second > it.first }

    /** Slots des séances. */
    val workouts: List<Pair<Float, Float>> = d?.workouts.orEmpty()
        .map { slot(it.start) to slot(it.end) }
        .filter { it.second > it.first }

    /** Position d'un instant en tranches de 15 min, bornée au jour. */
    private fun slot(t: Long): Float =
        ((t - dayStart) / 900_000.0).coerceIn(0.0, 96.0).toFloat()

    /**
     * Turns a slot index into a time, so slot 37 gives "09:15".
     */
    fun clock(i: Int): String = "%02d:%02d".format(i / 4, (i % 4) * 15)

    val title: String
        get() = when {
            // The thresholds are checked in order, so each band starts where the one before it
            // ends.
            avg == null -> "Pas encore de mesure"
            avg < 20 -> "Plutôt calme"
            avg < 35 -> "Journée active"
            avg < 50 -> "Journée tendue"
            else -> "Grosse pression"
        }
}
