package com.braretix.coachsante.importer.mapping

import java.time.Duration
import java.time.Instant

/**
 * Streaming grouping of raw sleep samples into nights, kept separately per
 * source. Samples are added in any order; open clusters of touching
 * (overlapping or within [gap]) samples are finalized into a [SleepNight] once
 * the watermark (the newest sample start seen for that source, minus
 * [lateness]) has passed the cluster's end plus [gap]. Memory is therefore
 * bounded by the clusters still in progress, not by the whole input.
 */
internal class SleepGrouper(
    private val gap: Duration = Duration.ofHours(2),
    private val lateness: Duration = Duration.ofHours(12),
) {
    /** Per-source state: in-progress clusters plus nights already closed off. */
    private class SourceState {
        val open = mutableListOf<Cluster>()
        val closed = mutableListOf<SleepNight>()

        /** Newest sample start seen — the finalization watermark source. */
        var maxStart: Instant = Instant.MIN
    }

    /** Connected run of touching samples; [minStart]/[maxEnd] track its envelope. */
    private class Cluster {
        val samples = mutableListOf<SleepSample>()
        var minStart: Instant = Instant.MAX
        var maxEnd: Instant = Instant.MIN

        fun add(s: SleepSample) {
            samples += s
            if (s.start < minStart) minStart = s.start
            if (s.end > maxEnd) maxEnd = s.end
        }

        /** True when [s] overlaps the cluster or starts/ends within [gap] of it. */
        fun touches(s: SleepSample, gap: Duration): Boolean =
            !s.start.isAfter(maxEnd.plus(gap)) && !s.end.isBefore(minStart.minus(gap))
    }

    /**
     * Insertion order fixes the order of rejected nights, which are not sorted.
     */
    private val states = LinkedHashMap<String, SourceState>()

    fun add(sourceName: String, sample: SleepSample) {
        val state = states.getOrPut(sourceName) { SourceState() }
        val touching = state.open.filter { it.touches(sample, gap) }
        val merged = when (touching.size) {
            0 -> Cluster().also { state.open += it }
            1 -> touching[0]
            else -> Cluster().also { fresh ->
                for (c in touching) for (s in c.samples) fresh.add(s)
                // The touching clusters are replaced by one fresh cluster, so a sample that
                // bridges two earlier clusters joins them into one.
                state.open.removeAll(touching.toSet())
                state.open += fresh
            }
        }
        merged.add(sample)
        // maxStart only grows, so a source's horizon never moves back. A sample arriving after its
        // neighbours closed starts a new cluster, which finish rejoins through mergeTouching.
        if (sample.start > state.maxStart) state.maxStart = sample.start

        // Close every cluster that has fallen behind the watermark.
        val horizon = state.maxStart.minus(lateness)
        val it = state.open.iterator()
        while (it.hasNext()) {
            val c = it.next()
            // Closing is strict. For example, maxStart 10:00 with lateness 12h gives a horizon of
            // 22:00 the day before. A cluster ending at 19:00 plus a 2h gap reaches 21:00 and
            // closes. One ending at 20:00 reaches exactly 22:00 and stays open.
            if (c.maxEnd.plus(gap).isBefore(horizon)) {
                buildNight(sourceName, c.samples)?.let { state.closed += it }
                it.remove()
            }
        }
    }

    /** Lowest arrival ordinal still buffered (raw or as a closed night's `minOrdinal`). */
    fun minRetainedOrdinal(): Long? {
        var min: Long? = null
        for (state in states.values) {
            for (c in state.open) for (s in c.samples) {
                if (min == null || s.ordinal < min) min = s.ordinal
            }
            for (n in state.closed) {
                if (min == null || n.minOrdinal < min) min = n.minOrdinal
            }
        }
        // Null means no sample or night is buffered.
        return min
    }

    /**
     * Flush every open cluster, merge same-source nights that touch within the
     * gap, then drop non-watch nights that overlap a watch-sourced night.
     */
    fun finish(isWatchSource: (String) -> Boolean): SleepResult {
        val nights = mutableListOf<SleepNight>()
        for ((source, state) in states) {
            for (c in state.open) buildNight(source, c.samples)?.let { state.closed += it }
            state.open.clear()
            nights += mergeTouching(source, state.closed)
        }
        // Afterwards the grouper holds nothing, and minRetainedOrdinal returns null.
        states.clear()
        // A non-watch night overlapping any watch night is superseded.
        // Watch nights are always kept, even when they overlap each other.
        val watch = nights.filter { isWatchSource(it.sourceName) }.sortedBy { it.start }
        val kept = mutableListOf<SleepNight>()
        val rejected = mutableListOf<SleepNight>()
        for (n in nights) {
            // A watch night is kept even when it overlaps another watch night.
            if (isWatchSource(n.sourceName) || watch.none { it.overlaps(n) }) kept += n
            else rejected += n
        }
        kept.sortBy { it.start }
        return SleepResult(kept, rejected)
    }

    /** Merge same-source nights whose envelopes touch within [gap], in time order. */
    private fun mergeTouching(source: String, nights: List<SleepNight>): List<SleepNight> {
        if (nights.size < 2) return nights
        val sorted = nights.sortedBy { it.start }
        val out = mutableListOf<SleepNight>()
        var current = sorted[0]
        for (n in sorted.drop(1)) {
            // current.end is already the maximum of everything merged, so a night contained in an
            // earlier one also merges.
            if (!n.start.isAfter(current.end.plus(gap))) {
                current = merge(source, current, n)
            } else {
                out += current
                current = n
            }
        }
        out += current
        return out
    }

    private fun merge(source: String, a: SleepNight, b: SleepNight): SleepNight {
        // Both timelines may overlap, so the combined stages are normalized again.
        val stages = normalize((a.stages + b.stages).map { Triple(it.start, it.end, it.type) })
        return SleepNight(
            sourceName = source,
            start = if (a.start <= b.start) a.start else b.start,
            end = if (a.end >= b.end) a.end else b.end,
            // Offsets follow the earlier block's start under the same tie rule.
            startOffset = if (a.start <= b.start) a.startOffset else b.startOffset,
            endOffset = if (a.end >= b.end) a.endOffset else b.endOffset,
            stages = stages,
            sampleCount = a.sampleCount + b.sampleCount,
            minOrdinal = minOf(a.minOrdinal, b.minOrdinal),
            maxOrdinal = maxOf(a.maxOrdinal, b.maxOrdinal),
        )
    }

    private fun buildNight(source: String, samples: List<SleepSample>): SleepNight? {
        if (samples.isEmpty()) return null
        // On ties the earliest sample in list order wins.
        val first = samples.minBy { it.start }
        val last = samples.maxBy { it.end }
        // An envelope of zero or negative length yields no night.
        if (!first.start.isBefore(last.end)) return null
        val stages = normalize(samples.mapNotNull { s ->
            val z = SleepStages.stageFor(s.value)
            // Samples with no stage code or a negative one still widen the envelope and count in
            // sampleCount, but add no stage.
            if (z == null || z < 0) null else Triple(s.start, s.end, z)
        })
        return SleepNight(
            sourceName = source,
            start = first.start,
            end = last.end,
            startOffset = first.startOffset,
            endOffset = last.endOffset,
            stages = stages,
            sampleCount = samples.size,
            minOrdinal = samples.minOf { it.ordinal },
            maxOrdinal = samples.maxOf { it.ordinal },
        )
    }

    companion object {
        /**
         * Turns raw (start, end, stageCode) intervals into an ordered,
         * non-overlapping stage timeline: empty pieces are dropped, the rest
         * sorted by start then end, and each piece is clipped to begin no
         * earlier than the previous stage's end.
         */
        fun normalize(raw: List<Triple<Instant, Instant, Int>>): List<SleepStage> {
            val sorted = raw.filter { it.first.isBefore(it.second) }
                .sortedWith(compareBy({ it.first }, { it.second }))
            val out = mutableListOf<SleepStage>()
            for ((s, e, t) in sorted) {
                val cursor = out.lastOrNull()?.end
                // Overlaps are clipped to the previous end. For example, 22:00–23:00 then
                // 22:30–23:30 gives 23:00–23:30.
                val start = if (cursor != null && s.isBefore(cursor)) cursor else s
                // A piece lying wholly inside the previous stage is dropped.
                if (start.isBefore(e)) out += SleepStage(start, e, t)
            }
            return out
        }
    }
}
