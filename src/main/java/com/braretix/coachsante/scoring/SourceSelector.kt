package com.braretix.coachsante.scoring

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Couche anti-doublon (bibliotheque PURE) : quel que soit le nombre d'apps / montres
 * connectees, on ne valorise qu'UNE source par donnee et par jour, et de maniere STABLE.
 *
 * Chaque lecture porte son app d'origine. Pour un jour et une donnee donnes : on prend
 * l'origine de meilleur rang dans [priority] ; si plusieurs origines sont a egalite, on
 * garde celle qui fournit le plus de lectures sur la journee, et on jette TOUT le reste.
 *
 * Aucune moyenne n'est calculee : on ne fait que SELECTIONNER.
 *
 * Pur : dates via [DayClock] + fuseau injecte.
 */
object SourceSelector {

    fun apply(
        raw: RawData,
        priority: SourcePriority,
        zone: ZoneId,
        clock: DayClock = DayClock.fixed(zone),
    ): RawData {
        // Cache du jour par horodatage exact (t) : une conversion par instant distinct
        // au lieu d'une par lecture.
        val dayCache = HashMap<Long, LocalDate>()
        // Keyed by the exact timestamp, so readings sharing the same instant reuse one
        // conversion.
        fun day(t: Long): LocalDate = dayCache.getOrPut(t) { clock.localDate(t) }

        // Binds the capability rank and the cached day to the generic selection.
        fun <T> perDay(items: List<T>, origin: (T) -> String, time: (T) -> Long, capability: String): List<T> =
            perDay(items, origin, time, ::day) { priority.rank(capability, it) }

        // Pas, calories actives/totales et distance : on retire les agregats d'apps avant la selection.
        val hourlySteps = mergeHourlyMax(dropAggregates(raw.steps), zone)
        val steps = perDay(dropAggregates(raw.steps), { it.origin }, { it.start }, "STEPS")

        // Series custom : meme selection, la capacite etant le kind de la serie.
        val extras = raw.extras.groupBy { it.kind }.flatMap { (kind, values) ->
            perDay(values, { it.origin }, { it.start }, kind)
        }

        return RawData(
            hr = perDay(raw.hr, { it.origin }, { it.time }, "HEART_RATE"),
            restingHr = perDay(raw.restingHr, { it.origin }, { it.time }, "RESTING_HEART_RATE"),
            hrv = perDay(raw.hrv, { it.origin }, { it.time }, "HRV"),
            spo2 = perDay(raw.spo2, { it.origin }, { it.time }, "SPO2"),
            respiratory = perDay(raw.respiratory, { it.origin }, { it.time }, "RESPIRATORY_RATE"),
            skinTempDelta = perDay(raw.skinTempDelta, { it.origin }, { it.end }, "SKIN_TEMPERATURE"),
            vo2max = perDay(raw.vo2max, { it.origin }, { it.time }, "VO2_MAX"),
            weight = perDay(raw.weight, { it.origin }, { it.time }, "WEIGHT"),
            leanMass = perDay(raw.leanMass, { it.origin }, { it.time }, "LEAN_BODY_MASS"),
            height = perDay(raw.height, { it.origin }, { it.time }, "WEIGHT"),
            bodyFat = perDay(raw.bodyFat, { it.origin }, { it.time }, "BODY_FAT"),
            sleeps = perDay(raw.sleeps, { it.origin }, { it.end }, "SLEEP"),
            workouts = perDay(raw.workouts, { it.origin }, { it.start }, "EXERCISE"),
            steps = hourlySteps,
            stepsFine = steps,
            activeKcal = perDay(dropAggregates(raw.activeKcal), { it.origin }, { it.start }, "ACTIVE_CALORIES"),
            totalKcal = perDay(dropAggregates(raw.totalKcal), { it.origin }, { it.start }, "TOTAL_CALORIES"),
            distance = perDay(dropAggregates(raw.distance), { it.origin }, { it.start }, "DISTANCE"),
            floors = perDay(raw.floors, { it.origin }, { it.start }, "FLOORS"),
            extras = extras,
            zoneMarks = raw.zoneMarks,
            writes = raw.writes,
        )
    }

    /**
     * Retire, par origine, les intervalles longs (> 10 min) dont au moins la moitie de la
     * duree est deja couverte par des intervalles plus courts de la meme origine.
     */
    fun dropAggregates(list: List<IntervalValue>): List<IntervalValue> {
        // With fewer than 3 readings the list is returned unchanged, even if one of them is long.
        if (list.size < 3) return list
        return list.groupBy { it.origin }.values.flatMap { group ->
            val sorted = group.sortedBy { it.start }
            sorted.filter { s ->
                val len = s.end - s.start
                if (len <= 600_000L) return@filter true
                var covered = 0L
                for (o in sorted) {
                    // This compares identity, so an equal but separate reading still counts as
                    // coverage.
                    if (o === s) continue
                    // The group is sorted by start, so nothing after this point can overlap s.
                    if (o.start >= s.end) break
                    // Only strictly shorter intervals count, so two long intervals of equal length
                    // never remove each other.
                    if (o.end - o.start < len) {
                        covered += (min(o.end, s.end) - max(o.start, s.start)).coerceAtLeast(0L)
                    }
                }
                // The interval is dropped when shorter readings cover at least half of it. For a
                // 60-min interval, 40 min of coverage is 2_400_000 ≥ 1_800_000, so it is dropped.
                covered < len / 2L
            }
        }
    }

    /**
     * Cœur de la déduplication, indépendant du framework : par jour ([dayOf]), garde les
     * éléments de meilleur [rank] (le plus petit), puis l'origine la plus fréquente parmi eux.
     */
    fun <T> perDay(
        items: List<T>,
        origin: (T) -> String,
        time: (T) -> Long,
        dayOf: (Long) -> LocalDate,
        rank: (String) -> Int,
    ): List<T> {
        if (items.isEmpty()) return items
        // Regroupe par jour : la sélection est indépendante d'un jour à l'autre.
        return items.groupBy { dayOf(time(it)) }.values.flatMap { bucket ->
            val best = bucket.minOf { rank(origin(it)) }     // min = meilleur rang
            val top = bucket.filter { rank(origin(it)) == best }
            // Never null, because top always holds at least the item that produced best. On equal
            // counts, the origin met first in the bucket wins.
            val chosen = top.groupingBy { origin(it) }.eachCount().maxByOrNull { it.value }!!.key
            top.filter { origin(it) == chosen }               // nettoie les doublons de la source gagnante
        }.sortedBy { time(it) }
    }

    /**
     * Répartit chaque intervalle sur les heures d'horloge qu'il traverse (fuseau [zone]),
     * somme par origine et par heure, puis garde pour chaque heure l'origine au plus grand total.
     */
    fun mergeHourlyMax(steps: List<IntervalValue>, zone: ZoneId): List<IntervalValue> {
        if (steps.isEmpty()) return steps
        val perOriginHour = HashMap<String, HashMap<Long, Double>>()
        for (s in steps) {
            // répartition au prorata du chevauchement avec chaque heure ;
            // un relevé de durée nulle compte en entier
            val dur = (s.end - s.start).coerceAtLeast(1L)
            // Hours are cut on the local clock of zone, so buckets follow wall-clock hours.
            var h = Instant.ofEpochMilli(s.start).atZone(zone).truncatedTo(ChronoUnit.HOURS)
                .toInstant().toEpochMilli()
            while (h < s.end) {
                val he = h + 3_600_000L
                val ov = (min(s.end, he) - max(s.start, h)).coerceAtLeast(0L)
                // Value is split by overlap. 600 steps over 10:45–11:15 gives 300 to each hour.
                val part = if (s.end == s.start) s.value else s.value * ov / dur
                perOriginHour.getOrPut(s.origin) { HashMap() }.merge(h, part, Double::plus)
                h = he
            }
        }
        // This is the union of hours over all origins, in ascending order.
        return perOriginHour.values.flatMap { it.keys }.toSortedSet().map { h ->
            var best = 0.0; var bestO = ""
            // Strictly greater, so an hour whose totals are all 0 gives value 0.0 with an empty
            // origin.
            for ((o, m) in perOriginHour) { val v = m[h] ?: 0.0; if (v > best) { best = v; bestO = o } }
            IntervalValue(h, h + 3_600_000L, best, bestO)
        }
    }
}
