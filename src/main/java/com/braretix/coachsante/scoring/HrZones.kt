package com.braretix.coachsante.scoring

import kotlin.math.min

/**
 * Zones d'intensité cardiaque (6 bandes), en BPM réels.
 *
 * Les bornes sont prises sur la réserve cardiaque : FC repos + fraction de
 * (FCmax − FC repos), la réserve étant au moins de 20 BPM. Si la référence
 * physio fournit déjà ses 5 bornes, elles sont reprises telles quelles.
 * Convention (index de zone 0-basé) :
 *   Z1 < 50% · Z2 50–60 · Z3 60–70 · Z4 70–80 · Z5 80–90 · Z6 ≥ 90 % de réserve.
 */
object HrZones {

    /** Fractions de réserve cardiaque des bornes basses des zones Z2..Z6. */
    val PCT = listOf(0.5, 0.6, 0.7, 0.8, 0.9)

    /** Bornes basses (BPM) des zones Z2..Z6 : celles de [PhysioRef] si elles sont 5, sinon calculées. */
    fun bounds(ref: PhysioRef): List<Int> =
        ref.zoneBpm?.takeIf { it.size == 5 }
            ?: PCT.map { Math.round(ref.restingHr + (ref.hrMax - ref.restingHr).coerceAtLeast(20.0) * it).toInt() }

    /** Index de zone 0..5 d'un BPM donné (Z1→0 … Z6→5). */
    fun zoneOf(bpm: Double, ref: PhysioRef): Int {
        val b = bounds(ref)
        // Scans the bounds from highest to lowest, so the first one reached gives the zone. With
        // resting 60 and max 180, the bounds are 120/132/144/156/168, and 150 BPM lands in index 3
        // (Z4).
        for (i in b.indices.reversed()) if (bpm >= b[i]) return i + 1
        return 0
    }

    /** Libellés lisibles des 6 bandes (avec bornes BPM). */
    fun labels(ref: PhysioRef): List<String> {
        val b = bounds(ref)
        // Each upper label is the next bound minus 1. bounds() always returns 5 values.
        return listOf(
            "< ${b[0]}",
            "${b[0]}–${b[1] - 1}",
            "${b[1]}–${b[2] - 1}",
            "${b[2]}–${b[3] - 1}",
            "${b[3]}–${b[4] - 1}",
            "≥ ${b[4]}",
        )
    }

    /**
     * Minutes passées dans chacune des 6 zones, à partir d'échantillons datés.
     * Chaque échantillon « tient » jusqu'au suivant, mais on borne le gap à
     * [maxGapMs] (défaut 10 min) pour qu'un trou d'enregistrement ne gonfle pas
     * une zone. Le dernier échantillon compte pour une minute par défaut.
     */
    fun minutesInZones(samples: List<HrSample>, ref: PhysioRef, maxGapMs: Long = 10 * 60_000L): List<Double> {
        val acc = DoubleArray(6)
        // Sorting keeps the gaps non-negative. Samples with the same timestamp get a gap of zero.
        val s = samples.sortedBy { it.time }
        for (i in s.indices) {
            // Gaps are capped at maxGapMs, so a 30-min hole credits only 10 min. The last sample
            // always counts for one minute, whatever maxGapMs is.
            val gapMs = if (i + 1 < s.size) min(s[i + 1].time - s[i].time, maxGapMs) else 60_000L
            acc[zoneOf(s[i].bpm, ref)] += gapMs / 60_000.0
        }
        return acc.toList()
    }

    /**
     * TRIMP pondéré par zone : Σ zoneIdx × minutes,
     * où zoneIdx est l'index 0-basé (Z1→0 … Z6→5) ; + les « minutes légères »,
     * créditées à 0,5 par minute.
     */
    fun trimp(zoneMinutes: List<Double>, lightMinutes: Double = 0.0): Double =
        zoneMinutes.withIndex().sumOf { (i, m) -> i * m } + LIGHT_WEIGHT * lightMinutes

    /**
     * Minutes « légères » : au moins 30 % de réserve mais encore sous la
     * première borne (Z2). Même lissage par gap que [minutesInZones].
     */
    fun lightMinutes(samples: List<HrSample>, ref: PhysioRef, maxGapMs: Long = 10 * 60_000L): Double {
        val reserve = (ref.hrMax - ref.restingHr).coerceAtLeast(20.0)
        val s = samples.sortedBy { it.time }
        var total = 0.0
        for (i in s.indices) {
            val pctR = (s[i].bpm - ref.restingHr) / reserve
            // These minutes fall in zone index 0, which weighs 0 in trimp, so they are credited
            // there only through lightMinutes. When zoneBpm is supplied, the upper limit follows
            // that bound.
            if (pctR >= LIGHT_PCT && s[i].bpm < bounds(ref)[0]) {
                val gapMs = if (i + 1 < s.size) min(s[i + 1].time - s[i].time, maxGapMs) else 60_000L
                total += gapMs / 60_000.0
            }
        }
        return total
    }

    /**
     * With resting 60 and max 180 (reserve 120), this threshold is 96 BPM.
     */
    const val LIGHT_PCT = 0.30
    /**
     * Half the weight of Z2, whose index is 1.
     */
    const val LIGHT_WEIGHT = 0.5

    /** Cadence de pas (pas/min). */
    const val STEPS_PER_MIN = 100.0
}
