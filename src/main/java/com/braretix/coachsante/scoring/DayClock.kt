package com.braretix.coachsante.scoring

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Horloge "vie réelle" du jour, dérivée des offsets DE SEGMENT plutôt que d'une
 * zone IANA seule.
 *
 * Modèle :
 *
 * - **Segments ≠ home** : créneaux à offset fixe, issus des captures observées ou déclarés.
 * - **Le home reste hors-segments** : les règles de la zone [fallback] le servent directement.
 *
 * Pure : aucun Android, testable.
 */
class DayClock(
    /** Zone de repli – c'est le home, utilisée hors de tout créneau. */
    val fallback: ZoneId,
    /** Créneaux, par début croissant, SANS chevauchement. N'importe quel offset. */
    val segments: List<Segment> = emptyList(),
) {
    /** Créneau réel, semi-ouvert [[start], [end]). Temps en epoch millisecondes. */
    data class Segment(val start: Long, val end: Long, val offsetSec: Int)

    /** Offset du jour réel à l'instant [t]. */
    fun offsetAt(t: Long): ZoneOffset {
        /**
         * Segments are scanned in order and the first containing one wins, so the no-overlap rule
         * keeps the result unambiguous. The end is exclusive, so at t == end the next segment or
         * the home zone applies.
         */
        for (s in segments) if (t >= s.start && t < s.end) return ZoneOffset.ofTotalSeconds(s.offsetSec)
        /**
         * Outside every segment the home zone's own rules apply, including its summer-time
         * changes.
         */
        return fallback.rules.getOffset(Instant.ofEpochMilli(t))
    }

    /** Date-heure locale de l'instant [t] selon l'offset du jour réel. */
    fun localDateTime(t: Long): LocalDateTime =
        LocalDateTime.ofEpochSecond(
            Math.floorDiv(t, 1000L),
            (Math.floorMod(t, 1000L) * 1_000_000L).toInt(),
            offsetAt(t),
        )

    /** Date civile locale de l'instant [t]. */
    fun localDate(t: Long): LocalDate = localDateTime(t).toLocalDate()

    /** Minute-de-jour locale 0..1439 de l'instant [t]. */
    fun minuteOfDay(t: Long): Int = localDateTime(t).let { it.hour * 60 + it.minute }

    /** Offset du jour réel de l'instant [t], en minutes. */
    fun offsetMinutes(t: Long): Int = offsetAt(t).totalSeconds / 60

    /**
     * Résout [date]+[time] en epoch ms selon l'offset du jour réel.
     * Deux passes de point fixe : l'offset dépend de l'instant, l'instant de l'offset.
     */
    fun at(date: LocalDate, time: LocalTime = LocalTime.MIDNIGHT): Long {
        val local = date.atTime(time)
        var t = local.atZone(fallback).toInstant().toEpochMilli()
        // The first guess uses home rules, but that instant may fall inside a segment whose offset
        // moves it, possibly across a boundary. A second pass settles the result when the first
        // correction crosses a boundary.
        repeat(2) { t = local.toInstant(offsetAt(t)).toEpochMilli() }
        return t
    }

    /** Début de journée (minuit local réel) de [date], en epoch millisecondes. */
    fun dayStart(date: LocalDate): Long = at(date)

    /**
     * Décalage en heures entre l'offset du jour réel à l'instant [t] et l'offset du HOME
     * au même instant.
     */
    fun shiftHours(t: Long, home: ZoneId = fallback): Double {
        val o = offsetAt(t).totalSeconds
        val h = home.rules.getOffset(Instant.ofEpochMilli(t)).totalSeconds
        // An offset of +3 h against a home offset of +1 h gives 2.0, and +5:30 against 0 gives
        // 5.5.
        return (o - h) / 3600.0
    }

    companion object {
        /** Zone unique, sans créneau : équivaut aux règles IANA pures. */
        fun fixed(zone: ZoneId) = DayClock(zone)

        /**
         * Compresse les captures brutes `(time, offset)`, triées par temps, en séquence
         * de **runs** d'offset constant.
         */
        fun runs(marks: List<ZoneMark>): List<ZoneRun> {
            val runs = mutableListOf<ZoneRun>()
            for (m in marks.sortedBy { it.time }) {
                val r = runs.lastOrNull()
                if (r != null && r.offsetSec == m.offsetSec) {
                    // ZoneRun is copied rather than mutated, so the last entry is replaced.
                    runs.removeAt(runs.lastIndex)
                    runs += r.copy(last = m.time, n = r.n + 1)
                } else runs += ZoneRun(m.offsetSec, m.time, m.time, 1)
            }
            return runs
        }

        /**
         * Fusion des runs connus et des runs frais : les runs connus commençant avant
         * [from] sont gardés, tronqués à `from - 1` s'ils le dépassent ; l'ensemble est
         * trié par début et les runs consécutifs de même offset sont fusionnés.
         */
        fun mergeRuns(known: List<ZoneRun>, fresh: List<ZoneRun>, from: Long): List<ZoneRun> {
            // A known run with first = 100 and last = 500, at from = 300, becomes last = 299. This
            // leaves the fresh runs sole owners from from onward.
            val kept = known.filter { it.first < from }.map {
                if (it.last >= from) it.copy(last = from - 1) else it
            }
            val all = (kept + fresh).sortedBy { it.first }
            val out = mutableListOf<ZoneRun>()
            for (r in all) {
                val p = out.lastOrNull()
                if (p != null && p.offsetSec == r.offsetSec)
                    // maxOf keeps the later end when a merged run ends before the one already
                    // held.
                    out[out.lastIndex] = p.copy(last = maxOf(p.last, r.last), n = p.n + r.n)
                else out.add(r)
            }
            return out
        }

        /**
         * Écarte les captures tombant dans [forceFallback], les compresse en runs, puis
         * construit l'horloge via [fromRuns].
         */
        fun fromMarks(
            fallback: ZoneId,
            marks: List<ZoneMark>,
            forceFallback: List<LongRange> = emptyList(),
            minMarks: Int = 3,
            declared: List<Segment> = emptyList(),
        ): DayClock = fromRuns(fallback, runs(marks.filter { m -> forceFallback.none { m.time in it } }), forceFallback, minMarks, declared)

        /**
         * Construit l'horloge depuis des runs DÉJÀ calculés. Les runs de moins de
         * [minMarks] captures sont ignorés ; un run à un offset du home n'ouvre pas de
         * créneau. [forceFallback] est retiré de tous les créneaux, et les créneaux
         * [declared] priment sur ceux issus des données.
         */
        fun fromRuns(
            fallback: ZoneId,
            runs: List<ZoneRun>,
            forceFallback: List<LongRange> = emptyList(),
            minMarks: Int = 3,
            declared: List<Segment> = emptyList(),
        ): DayClock {
            // Short runs are dropped before merging. So +2h(5), +1h(1), +2h(4) becomes a single
            // +2h run with n = 9.
            val kept = runs.filter { it.n >= minMarks }
            val merged = mutableListOf<ZoneRun>()
            for (r in kept) {
                val p = merged.lastOrNull()
                if (p != null && p.offsetSec == r.offsetSec)
                    // Runs are taken as sorted here, so the later run's last replaces the previous
                    // one.
                    merged[merged.lastIndex] = p.copy(last = r.last, n = p.n + r.n)
                else merged += r
            }
            val segs = mutableListOf<Segment>()
            for ((pos, r) in merged.withIndex()) {
                val nxt = merged.getOrNull(pos + 1)
                // Un créneau court jusqu'au run suivant, sinon 12 h après la dernière capture.
                val end = nxt?.first ?: (r.last + 12 * 3600_000L)
                // Sampling four dates a year catches both the standard and the summer offset of
                // the home zone. A run at either offset therefore opens no segment.
                if (r.offsetSec !in homeOffsets(fallback, r.first)) segs += Segment(r.first, end, r.offsetSec)
            }
            val fromData = segs.flatMap { cut(it, forceFallback) }
            // Les créneaux déclarés priment : les créneaux issus des données sont découpés autour d'eux.
            val decl = declared.flatMap { cut(it, forceFallback) }
            // LongRange is inclusive, so end - 1 turns the half-open [start, end) into the same
            // span.
            val ranges = decl.map { it.start..(it.end - 1) }
            val segments = (fromData.flatMap { cut(it, ranges) } + decl).sortedBy { it.start }
            return DayClock(fallback, segments)
        }

        /**
         * Offsets du HOME pour l'année de [t], pris au 1er janvier, avril, juillet et octobre.
         */
        private fun homeOffsets(zone: ZoneId, t: Long): Set<Int> {
            // The year is read in the home zone, so an instant near New Year uses the home
            // calendar year.
            val y = Instant.ofEpochMilli(t).atZone(zone).year
            return listOf(1, 4, 7, 10).map {
                zone.rules.getOffset(LocalDate.of(y, it, 1).atStartOfDay(zone).toInstant()).totalSeconds
            }.toSet()
        }

        /** Retire [ranges] de [s] ; rend les morceaux restants, ordonnés. */
        private fun cut(s: Segment, ranges: List<LongRange>): List<Segment> {
            var parts = listOf(s)
            for (r in ranges) {
                parts = parts.flatMap { p ->
                    if (r.last < p.start || r.first >= p.end) return@flatMap listOf(p)
                    listOfNotNull(
                        if (r.first > p.start) p.copy(end = r.first) else null,
                        if (r.last + 1 < p.end) p.copy(start = r.last + 1) else null,
                    )
                }
            }
            return parts
        }
    }
}
