package com.braretix.coachsante.scoring

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToInt

/**
 * Estimation « Orbe » du sommeil saisi à la main.
 * mix() = mélange des stades tiré des nuits réelles récentes,
 * apply() = étend la nuit observée (ou crée une nuit marquée origin="orbe-estimation")
 * avec des stades rejoués au mélange.
 */
object ManualSleep {
    /**
     * Stage shares are fractions of sleep time. Efficiency is a fraction of time in bed, and the
     * part it leaves out is counted as awake.
     */
    data class Mix(
        val rem: Double, // part REM
        val deep: Double, // profond
        val eff: Double, // efficacité ; le reste s'éveille
        val nights: Int, // 0 = valeur par défaut
    )

    const val ORIGIN = "orbe-estimation"

    val DEFAULT = Mix(0.22, 0.15, 0.92, 0)

    /** Moyenne pondérée des 30 dernières nuits réelles avec stades ; DEFAULT sous 3 nuits. */
    fun mix(history: List<SleepSummary>): Mix {
        val real =
            history
                .filter {
                    // Only nights with recorded stages and no phone or manual minutes count, so
                    // nights partly estimated never feed the mix.
                    it.hasStages &&
                        it.phoneFromMs == null &&
                        it.manualMin == 0 &&
                        it.asleepMin >= 180 &&
                        it.remMin != null &&
                        it.deepMin != null
                }.sortedBy { it.end }
                .takeLast(30)
        // Below 3 nights the defaults apply. Each kept night has at least 180 asleep minutes, so
        // the division below is never by zero.
        if (real.size < 3) return DEFAULT
        // Ratios of sums weight long nights more. Nights of 400 min with 100 REM and 200 min with
        // 30 REM give 130/600 ≈ 0.217, not the mean of the two ratios.
        val asleep = real.sumOf { it.asleepMin }.toDouble()
        val inBed = real.sumOf { it.inBedMin }.toDouble()
        return Mix(
            rem = real.sumOf { it.remMin ?: 0 } / asleep,
            deep = real.sumOf { it.deepMin ?: 0 } / asleep,
            eff = (asleep / inBed).coerceIn(0.70, 1.0),
            nights = real.size,
        )
    }

    /**
     * Étend sleep_main (ou crée la nuit) jusqu'aux bornes, stades rejoués au mélange.
     * Null si la période dure moins de 5 min ou ne dépasse la nuit existante d'au moins 5 min.
     */
    fun apply(
        sl: SleepSummary?,
        start: Long,
        end: Long,
        mix: Mix,
        zone: ZoneId = ZoneId.systemDefault(),
    ): SleepSummary? {
        if (end - start < 5 * 60_000L) return null
        if (sl == null) return newNight(start, end, mix, zone)
        // On étend après la nuit existante si possible, sinon avant.
        val after = (maxOf(start, sl.end) to end).takeIf { it.second - it.first >= 5 * 60_000L }
        val before = (start to minOf(end, sl.start)).takeIf { it.second - it.first >= 5 * 60_000L }
        // Extending after the night wins. If neither side adds 5 min, nothing changes, and a span
        // overlapping the night entirely is ignored.
        val (s0, s1) = after ?: before ?: return null

        val min = ((s1 - s0) / 60_000L).toInt()
        val a = (min * mix.eff).roundToInt()
        val rem = (a * mix.rem).roundToInt()
        val deep = (a * mix.deep).roundToInt()
        // Light takes the remainder, so the stages always sum to the asleep minutes. For 120 min
        // at eff 0.92: 110 asleep, 24 REM, 17 deep, 69 light.
        val light = a - rem - deep
        val ns = minOf(sl.start, s0)
        val ne = maxOf(sl.end, s1)
        // Segment offsets are minutes from the night start. Extending before moves that start
        // earlier, so old segments shift by the gap.
        val shift = ((sl.start - ns) / 60_000L).toInt()
        val old = sl.segments.map { StageSeg(it.s + shift, it.e + shift, it.l) }
        val added = cycles(((s0 - ns) / 60_000L).toInt(), min, mix)
        // Extending after moves the wake time, and extending before moves the onset.
        val wake = if (after != null) s1 else sl.wake
        val onset = if (after == null) s0 else sl.onset
        return sl.copy(
            start = ns,
            end = ne,
            onset = onset,
            wake = wake,
            inBedMin = sl.inBedMin + min,
            asleepMin = sl.asleepMin + a,
            awakeMin = sl.awakeMin + (min - a),
            remMin = (sl.remMin ?: 0) + rem,
            deepMin = (sl.deepMin ?: 0) + deep,
            lightMin = (sl.lightMin ?: 0) + light,
            hasStages = true,
            segments = (old + added).sortedBy { it.s },
            onsetLocalMin = if (after == null) local(onset, zone) else sl.onsetLocalMin,
            wakeLocalMin = if (after != null) local(wake, zone) else sl.wakeLocalMin,
            manualFromMs = s0,
            manualToMs = s1,
            manualMin = a,
        )
    }

    private fun newNight(
        start: Long,
        end: Long,
        mix: Mix,
        zone: ZoneId,
    ): SleepSummary {
        val min = ((end - start) / 60_000L).toInt()
        val a = (min * mix.eff).roundToInt()
        val rem = (a * mix.rem).roundToInt()
        val deep = (a * mix.deep).roundToInt()
        return SleepSummary(
            start,
            end,
            start,
            end,
            min,
            a,
            min - a,
            rem,
            deep,
            a - rem - deep,
            0,
            true,
            cycles(0, min, mix),
            origin = ORIGIN,
            onsetLocalMin = local(start, zone),
            wakeLocalMin = local(end, zone),
            offsetMin = zone.rules.getOffset(Instant.ofEpochMilli(end)).totalSeconds / 60,
            manualFromMs = start,
            manualToMs = end,
            manualMin = a,
        )
    }

    /** Hypnogramme : cycles de 90 min (le dernier tronqué), léger, profond, léger puis REM ;
     *  les segments contigus de même stade sont fusionnés. */
    fun cycles(
        from: Int,
        minutes: Int,
        mix: Mix,
    ): List<StageSeg> {
        val out = mutableListOf<StageSeg>()
        var t = from
        val end = from + minutes
        while (t < end) {
            // The last cycle is cut short to fit the span.
            val cyc = minOf(90, end - t)
            val deep = minOf((cyc * mix.deep).roundToInt(), cyc)
            // Deep is capped first and REM gets what remains, so light is never negative.
            val rem = minOf((cyc * mix.rem).roundToInt(), cyc - deep)
            val light = cyc - deep - rem
            val l1 = light / 2
            for ((lab, d) in listOf(2 to l1, 3 to deep, 2 to light - l1, 1 to rem)) {
                // Zero-length stages are skipped. Their sum equals the cycle length, so t reaches
                // the end.
                if (d <= 0) continue
                out += StageSeg(t, t + d, lab)
                t += d
            }
        }
        val merged = mutableListOf<StageSeg>()
        for (seg in out) {
            val last = merged.lastOrNull()
            // When a short cycle has no REM, its final light touches the next cycle's light, and
            // the two merge.
            if (last != null && last.l == seg.l && last.e == seg.s) {
                merged[merged.lastIndex] = StageSeg(last.s, seg.e, seg.l)
            } else {
                merged += seg
            }
        }
        return merged
    }

    private fun local(
        t: Long,
        zone: ZoneId,
    ): Int {
        val zoned = Instant.ofEpochMilli(t).atZone(zone)
        // Minutes after local midnight, 0 to 1439.
        return zoned.hour * 60 + zoned.minute
    }
}
