package com.braretix.coachsante.notify

import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.IntervalValue
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * "Cœur inhabituel": a high heart rate held at rest, measured against the
 * person's own baseline. Two streams: day ([detectDay], outside the quiet
 * hours, while not asleep) and night ([detectNight], before 06:00). Both look
 * for the same contiguous elevated run ([episode]), each with its own threshold.
 */
object UnusualHeart {
    /**
     * Minutes after an activity ends during which a run is still credited to that activity.
     */
    const val AFTER_WORKOUT_MIN = 30

    /** At most 2 unusual-heart notifications per local day. */
    const val MAX_PER_DAY = 2
    /**
     * Largest gap, in minutes, between neighbouring samples that still keeps them in one run.
     */
    const val MAX_GAP_MIN = 7
    const val MAX_STEPS = 40.0
    const val MIN_BASELINE_DAYS = 14
    const val MIN_EPISODE_MIN = 10

    /** A run needs ≥3 samples spanning ≥10 min. */
    const val MIN_SAMPLES = 3
    const val MIN_SPACING_MIN = 120
    const val NIGHT_END_HOUR = 6
    /**
     * The newest sample may be at most this many minutes older than now.
     */
    const val RECENT_MIN = 20

    /** What is known about the person's normal rhythm. */
    data class Normal(val restingMean: Double, val restingDays: Int, val hrDayMean: Double? = null) {
        /** Below 14 days of resting data the baseline isn't trustworthy. */
        val reliable: Boolean get() = restingDays >= MIN_BASELINE_DAYS
    }

    data class Quiet(val bedMin: Int, val wakeMin: Int) {
        /**
         * Whether a local time-of-day falls in the quiet hours, widened by 30 min
         * on each side. A window that crosses midnight is tested as two half-open parts.
         */
        fun contains(nowMin: Int): Boolean {
            val start = Math.floorMod(bedMin - 30, 24 * 60)
            val end = Math.floorMod(wakeMin + 30, 24 * 60)
            // Bed 23:00 and wake 07:00 give 22:30 to 07:30, which wraps, so the window holds at or
            // after 22:30 or before 07:30. floorMod turns bed 00:10 minus 30 into 23:40, not a
            // negative minute.
            return if (start <= end) nowMin in start until end else nowMin >= start || nowMin < end
        }

        companion object {
            /** Fallback when too few bedtimes and wake times are known. */
            val DEFAULT = Quiet(bedMin = 22 * 60, wakeMin = 8 * 60)
        }
    }

    /** Daytime alert line: the larger of resting+30, her full-day mean +20, and 90 bpm. */
    fun dayThreshold(n: Normal): Int = maxOf(n.restingMean + 30, (n.hrDayMean ?: 0.0) + 20, 90.0).roundToInt()

    /** Nighttime alert line: the larger of resting+25 and 85 bpm. */
    fun nightThreshold(n: Normal): Int = maxOf(n.restingMean + 25, 85.0).roundToInt()

    /**
     * The current elevated run within the last 90 minutes, or null. The run must
     * have ended within [RECENT_MIN] of [now], and is dropped when steps were taken
     * or an activity ended less than [AFTER_WORKOUT_MIN] before it.
     */
    fun episode(
        now: Long,
        hr: List<HrSample>,
        steps: List<IntervalValue>,
        activity: List<Pair<Long, Long>>,
        threshold: Int,
        normalBpm: Int,
    ): HeartEpisode? {
        val s = hr.filter { it.time in (now - 90 * 60_000L)..now }.sortedBy { it.time }
        // A run is reported only while it is current: the newest sample must already be at or
        // above the threshold.
        if (s.isEmpty() || s.last().bpm < threshold || now - s.last().time > RECENT_MIN * 60_000L) return null
        var i = s.lastIndex
        // Walks back from the newest sample. One sample under the threshold, or a gap over 7 min,
        // ends the run. It never reaches past the 90-min window.
        while (i > 0 && s[i - 1].bpm >= threshold && s[i].time - s[i - 1].time <= MAX_GAP_MIN * 60_000L) i--
        val run = s.subList(i, s.size)
        val start = run.first().time
        val end = run.last().time
        // Samples at 0, 5 and 10 min pass. Samples at 0 and 12 min fail, having only two.
        if (run.size < MIN_SAMPLES || end - start < MIN_EPISODE_MIN * 60_000L) return null
        // Steps are counted from 5 min before the run starts, so walking just before it also rules
        // it out.
        if (stepsIn(steps, start - 5 * 60_000L, end) > MAX_STEPS) return null
        // An activity counts if it began by the run's end and ended no more than 30 min before the
        // run's start.
        if (activity.any { (a, b) -> a <= end && b + AFTER_WORKOUT_MIN * 60_000L >= start }) return null
        return HeartEpisode(start, end, run.map { it.bpm }.average().roundToInt(), run.maxOf { it.bpm }.roundToInt(), normalBpm)
    }

    /** Daytime detection: outside her quiet window, while not asleep. */
    fun detectDay(now: Long, zone: ZoneId, hr: List<HrSample>, steps: List<IntervalValue>, activity: List<Pair<Long, Long>>, normal: Normal?, quiet: Quiet, asleep: Boolean): HeartEpisode? {
        if (normal == null || !normal.reliable || asleep) return null
        if (quiet.contains(localMin(now, zone))) return null
        // Resting 60 with a day mean of 75 gives a threshold of max(90, 95, 90) = 95 bpm.
        return episode(now, hr, steps, activity, dayThreshold(normal), normal.restingMean.roundToInt())
    }

    /** Nighttime detection: before 06:00 local time, unless night tracking is on. */
    fun detectNight(now: Long, zone: ZoneId, hr: List<HrSample>, steps: List<IntervalValue>, activity: List<Pair<Long, Long>>, normal: Normal?, nightTracking: Boolean): HeartEpisode? {
        if (normal == null || !normal.reliable || nightTracking) return null
        // Only local hours 00 to 05 pass.
        if (Instant.ofEpochMilli(now).atZone(zone).hour >= NIGHT_END_HOUR) return null
        // Resting 62 gives max(87, 85) = 87 bpm.
        return episode(now, hr, steps, activity, nightThreshold(normal), normal.restingMean.roundToInt())
    }

    /** Delivery budget: 2 per local day, one per 2 h, and never an episode already sent. */
    fun allowDay(e: HeartEpisode, now: Long, sentToday: Int, lastSentAt: Long?, lastEpisodeEnd: Long?): Boolean =
        sentToday < MAX_PER_DAY && (lastSentAt == null || now - lastSentAt >= MIN_SPACING_MIN * 60_000L) &&
            (lastEpisodeEnd == null || e.start > lastEpisodeEnd)

    /** Steps attributed to a window, pro-rating intervals that straddle it. */
    fun stepsIn(steps: List<IntervalValue>, from: Long, to: Long): Double =
        steps.sumOf { iv ->
            val len = (iv.end - iv.start).coerceAtLeast(1L)
            val ov = (minOf(iv.end, to) - maxOf(iv.start, from)).coerceAtLeast(0L)
            // A zero-length interval counts in full if it lies inside the window. Otherwise the
            // steps are pro-rated: 100 steps over 0–10 min, with a window of 5–20, give 50.
            if (iv.end == iv.start) { if (iv.start in from..to) iv.value else 0.0 } else iv.value * ov / len
        }

    fun localMin(t: Long, zone: ZoneId): Int {
        val m = Instant.ofEpochMilli(t).atZone(zone).toLocalTime()
        return m.hour * 60 + m.minute
    }

    /**
     * Quiet hours from the median bedtime and median wake time (minutes past
     * midnight; negative values are ignored). Bedtimes before noon count as the
     * next day so the median works across midnight.
     */
    fun quietFrom(onsets: List<Int>, wakes: List<Int>): Quiet {
        val o = onsets.filter { it >= 0 }
        val w = wakes.filter { it >= 0 }
        // With fewer than three valid values in either list, 22:00 to 08:00 is used.
        if (o.size < 3 || w.size < 3) return Quiet.DEFAULT
        // Bedtimes 23:50, 00:20 and 00:40 unshifted give a median of 00:40. Shifted they become
        // 1430, 1460 and 1480, whose median maps back to 00:20.
        val shifted = o.map { if (it < 12 * 60) it + 24 * 60 else it }.sorted()
        // For an even count this takes the upper middle value. Wake times are not shifted.
        return Quiet(Math.floorMod(shifted[shifted.size / 2], 24 * 60), w.sorted()[w.size / 2])
    }
}
