package com.braretix.coachsante.diagnostics

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Transforms the raw [LatencyEvent]s into a [LatencyReport] and decides which
 * alarm signal the measured latencies actually allow. Pure Kotlin — no Android
 * dependency, testable JVM, and fully decoupled from the on-phone display.
 *
 * ### Recommendation criteria
 * The watch-HR signal for smart alarms is only useful if it is:
 *  1. **fresh** — HR arrives online quickly enough to compute a phase while still
 *     in light sleep before the alarm. Measured by the **median** Health Connect ingestion
 *     delay (robust to the long tail of latency).
 *  2. **dense** — the watch measures often enough at night for continuous tracking.
 *     → median gap between two consecutive night samples once merged.
 *
 *  If either fails, the watch HR is too unreliable → alarm on the phone only.
 */
object LatencyReportBuilder {

    /** Minimum number of HR samples at night to be able to conclude. */
    const val MIN_NIGHT_SAMPLES: Int = 30

    /** A median ingestion delay under 5 min is compatible with an alarm refined by movement. */
    const val MAX_USEFUL_HR_DELAY_MS: Long = 5 * 60 * 1000L

    /** A median gap under 5 min between two night samples gives continuous tracking. */
    const val MAX_USEFUL_HR_GAP_SEC: Long = 5 * 60L

    private const val HEART_RATE = "HEART_RATE"

    /**
     * @param session     the latency session (start/end, watched types).
     * @param events      the recorded [LatencyEvent]s.
     * @param now         injected "now" time (epoch ms) to compute the duration of a running session.
     * @param zone        time zone used to decide "is this point in the night?".
     * @param nightStart  start of the night window (default 22:00).
     * @param nightEnd    end of the night window (default 08:00).
     */
    fun build(
        session: LatencySession,
        events: List<LatencyEvent>,
        now: Long,
        zone: ZoneId,
        nightStart: LocalTime = LocalTime.of(22, 0),
        nightEnd: LocalTime = LocalTime.of(8, 0),
    ): LatencyReport {
        // Groups are built from events, so none is empty; max() and median() below cannot throw on
        // an empty list.
        val byType = events.groupBy { it.type }
            .map { (type, evs) ->
                val ingest = evs.map { it.ingestDelayMs.coerceAtLeast(0L) }
                // Negative delays count as 0, so they cannot pull the median or max below zero.
                val detect = evs.map { it.detectDelayMs.coerceAtLeast(0L) }
                TypeLatency(
                    type = type,
                    records = evs.size,
                    updates = evs.count { it.isUpdate },
                    medianIngestMs = median(ingest),
                    maxIngestMs = ingest.max(),
                    medianDetectMs = median(detect),
                    maxDetectMs = detect.max(),
                    origins = evs.map { it.origin }.toSet(),
                )
            }
            .sortedBy { it.type }

        val received = events.map { it.type }.toSet()
        // Keeps the order of watchedTypes and lists every watched type with no event at all.
        val neverReceived = session.watchedTypes.filterNot { it in received }

        val nightHr = nightHeartRate(events, zone, nightStart, nightEnd)
        // Null when no HEART_RATE event arrived, which makes recommend return UNKNOWN.
        val hrStat = byType.firstOrNull { it.type == HEART_RATE }
        val (mode, reason) = recommend(hrStat, nightHr)

        // A session still running is measured up to the injected now.
        val duration = (session.stoppedAt ?: now) - session.startedAt
        return LatencyReport(
            durationMs = duration,
            byType = byType,
            neverReceived = neverReceived,
            nightHeartRate = nightHr,
            recommendation = mode,
            recommendationReason = reason,
        )
    }

    // ---- Night heart rate ----------------------------------------------------

    /**
     * Station density at night after merging. For each HEART_RATE event, we pull all
     * samples (sampleTimesSec), keep the ones that fall in the night window, sort
     * them, and take the gaps between consecutive samples. The overall median of
     * these gaps gives a "view" of the watch's measurement rhythm at night.
     */
    fun nightHeartRate(
        events: List<LatencyEvent>,
        zone: ZoneId,
        nightStart: LocalTime,
        nightEnd: LocalTime,
    ): NightHeartRate {
        // The sorted set drops duplicate timestamps, so a sample reported by several events counts
        // once and never yields a zero gap.
        val allInstants = events
            .asSequence()
            .filter { it.type == HEART_RATE }
            .flatMap { it.sampleTimesSec.asSequence() }
            .map { Instant.ofEpochSecond(it) }
            .filter { isNight(it, zone, nightStart, nightEnd) }
            .toSortedSet()
            .toList()
        // Fewer than two samples give no gap, so every statistic stays null.
        if (allInstants.size < 2) {
            return NightHeartRate(
                samples = allInstants.size,
                nights = 0,
                medianGapSec = null,
                p90GapSec = null,
                samplesPerHour = null,
            )
        }
        val gaps = allInstants.zipWithNext { a, b ->
            Duration.between(a, b).seconds
        }
        // A gap over 4 h starts a new night and is left out of the gap statistics. For example,
        // 23:00, 23:05 and then 22:30 the next day give nights = 2 and one gap of 300 s.
        val nightBreak = 4 * 3600L // > 4 h ⇒ different night
        val withinNight = gaps.filter { it <= nightBreak }
        val nightCount = 1 + gaps.count { it > nightBreak }
        // The floor of 1 only avoids a division by zero. The rate counts gaps rather than samples,
        // so 12 gaps summing to 3600 s give 12.0 per hour.
        val totalNightSec = withinNight.sum().coerceAtLeast(1L)
        return NightHeartRate(
            samples = allInstants.size,
            nights = nightCount,
            medianGapSec = withinNight.takeIf { it.isNotEmpty() }?.let { median(it) },
            p90GapSec = withinNight.takeIf { it.isNotEmpty() }?.let { percentile(it, 0.90) },
            samplesPerHour = withinNight.takeIf { it.isNotEmpty() }?.let { it.size * 3600.0 / totalNightSec },
        )
    }

    /** Applies the recommendation criteria to decide the signal mode of the smart alarm. */
    fun recommend(hr: TypeLatency?, night: NightHeartRate): Pair<AlarmSignalMode, String> {
        val gap = night.medianGapSec
        // The gap is also null when every gap exceeds 4 h, and the result is UNKNOWN.
        if (hr == null || night.samples < MIN_NIGHT_SAMPLES || gap == null) {
            return AlarmSignalMode.UNKNOWN to
                "Laisse tourner le diagnostic une nuit complète (au moins " +
                "$MIN_NIGHT_SAMPLES mesures de FC nocturnes)."
        }
        // Both limits are inclusive, so exactly 5 min still passes.
        val delayOk = hr.medianIngestMs <= MAX_USEFUL_HR_DELAY_MS
        val densityOk = gap <= MAX_USEFUL_HR_GAP_SEC
        return if (delayOk && densityOk) {
            AlarmSignalMode.PHONE_PLUS_WATCH_HR to
                "La FC arrive en ${fmtMin(hr.medianIngestMs)} (médiane) avec une mesure " +
                "toutes les ${fmtSec(gap)} la nuit : assez frais pour affiner l'alarme."
        } else {
            // This branch runs only if at least one check failed, so the list is never empty.
            val pb = buildList {
                if (!delayOk) add("délai médian de ${fmtMin(hr.medianIngestMs)} " +
                    "(> ${fmtMin(MAX_USEFUL_HR_DELAY_MS)})")
                if (!densityOk) add("une mesure toutes les ${fmtSec(gap)} la nuit " +
                    "(> ${fmtSec(MAX_USEFUL_HR_GAP_SEC)})")
            }.joinToString(" et ")
            AlarmSignalMode.PHONE_ONLY to
                "FC de la montre trop tardive ou trop rare : $pb."
        }
    }

    // ---- Statistical utilities ------------------------------------------------

    fun isNight(
        t: Instant,
        zone: ZoneId,
        start: LocalTime,
        end: LocalTime,
    ): Boolean {
        val lt = t.atZone(zone).toLocalTime()
        // If start equals end, this branch never matches and the window is empty. With the
        // 22:00–08:00 defaults, 07:59 is night but 08:00 is not.
        return if (start <= end) lt >= start && lt < end
        else lt >= start || lt < end // window crossing midnight
    }

    fun median(values: List<Long>): Long = percentile(values, 0.5)

    /**
     * Uses linear interpolation between neighbouring ranks. For [10, 20, 30, 40] the median is
     * rank 1.5, giving 25, and p = 0.9 is rank 2.7, giving 30 + 10 × 0.7 = 37. An empty list
     * throws IllegalArgumentException.
     */
    fun percentile(values: List<Long>, p: Double): Long {
        require(values.isNotEmpty())
        val sorted = values.sorted()
        if (sorted.size == 1) return sorted[0]
        val rank = p * (sorted.size - 1)
        val lo = rank.toInt()
        val hi = min(lo + 1, sorted.size - 1)
        val frac = rank - lo
        return (sorted[lo] + (sorted[hi] - sorted[lo]) * frac).roundToLong()
    }

    /**
     * Truncates rather than rounds: 90 000 ms gives "1 min" and 5 400 000 ms gives "1 h 30".
     */
    fun fmtMin(ms: Long): String {
        val s = ms / 1000
        return when {
            s < 60 -> "${s} s"
            s < 3600 -> "${s / 60} min"
            else -> "${s / 3600} h ${"%02d".format((s % 3600) / 60)}"
        }
    }

    fun fmtSec(sec: Long): String = fmtMin(sec * 1000)
}
