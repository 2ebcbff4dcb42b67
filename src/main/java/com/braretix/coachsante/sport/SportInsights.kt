/*
 * Computes sport statistics from timestamped GPS points, swim laps and heart-rate samples, keeping
 * no state between calls. route sorts points by time, sums haversine distances while skipping
 * segments faster than 30 m/s, and passes altitudes to elevationGain. swim sorts laps and derives
 * pool length from the median valid length. bouts finds effort intervals in heart rate using a
 * percentile-based threshold. The result classes compute pace and averages when read, and mmss and
 * pace format seconds for display.
 */
package com.braretix.coachsante.sport

import com.braretix.coachsante.scoring.HrSample
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Statistiques sportives. Pur, testable.
 *
 * Deux familles :
 *  - parcours (géré en mètres) : distance, allure, D+, vitesse max, splits/km ;
 *  - piscine (encodée en longueurs) : distance = somme des longueurs si TOUTES sont numérotées,
 *    sinon nombre × longueur du bassin estimée, sinon distance de repli, sinon 0.
 */
object SportInsights {

    /**
     * Distance is in metres, while movingSec and each split are whole seconds; one split is
     * recorded per completed kilometre.
     */
    data class RouteStats(
        val distanceM: Double,
        val movingSec: Int,
        val elevationGainM: Double?,
        val maxSpeedKmh: Double?,
        val splitsSec: List<Int>,
    ) {
        /**
         * Pace needs at least 200 m; for example 1800 s over 5000 m gives 1800 / 5.0 = 360 s per
         * km.
         */
        val paceSecPerKm: Int? get() = if (distanceM >= 200) (movingSec / (distanceM / 1000)).roundToInt() else null
        /**
         * Multiplying m/s by 3.6 gives km/h; 5000 m in 1800 s is about 2.78 m/s, or 10.0 km/h.
         */
        val speedKmh: Double? get() = if (movingSec > 0) distanceM / movingSec * 3.6 else null
    }

    data class SwimStats(
        val lengths: Int,
        val poolM: Int?,          // null si non déterminable
        val distanceM: Double,    // 0 si non déterminable
        val activeSec: Int,
        val restCount: Int,
        val restSec: Int,
    ) {
        /**
         * Pace needs at least 50 m and some active time; 1000 m in 1200 s gives 1200 / 10 = 120 s
         * per 100 m.
         */
        val pacePer100Sec: Int?
            get() = if (distanceM >= 50 && activeSec > 0) {
                val u = distanceM / 100.0
                (activeSec / u).roundToInt()
            } else null
    }

    fun haversine(a: GeoPoint, b: GeoPoint): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping h to [0, 1] keeps asin defined when floating-point rounding pushes h slightly
        // outside that range.
        return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    // Parcours : distance, temps en mouvement, D+, vitesse max, splits au kilomètre.
    fun route(points: List<GeoPoint>): RouteStats? {
        // Points are sorted by timestamp, so input order does not matter; fewer than two points
        // give null.
        val p = points.sortedBy { it.t }
        if (p.size < 2) return null
        var dist = 0.0
        var moving = 0L
        var maxSpeed = 0.0
        var nextKm = 1000.0
        var kmStart = p.first().t
        val splits = mutableListOf<Int>()
        for (i in 1 until p.size) {
            val d = haversine(p[i - 1], p[i])
            // dt is in milliseconds and at least 1, so equal timestamps never cause a division by
            // zero.
            val dt = (p[i].t - p[i - 1].t).coerceAtLeast(1)
            val v = d / (dt / 1000.0)
            // A segment faster than 30 m/s adds no distance, no moving time and no split.
            if (v > 30) continue // aberration GPS
            dist += d
            if (v >= 0.5) moving += dt
            // Only gaps of 2 to 60 s can set max speed; if none qualify, maxSpeed stays 0 and is
            // reported as null.
            if (dt in 2000..60000) maxSpeed = max(maxSpeed, v)
            // This is a loop, so one long segment crossing several kilometre marks records several
            // splits; every split after the first is 0 s because kmStart was just reset.
            while (dist >= nextKm) {
                splits += ((p[i].t - kmStart) / 1000).toInt()
                kmStart = p[i].t
                nextKm += 1000.0
            }
        }
        // Points without altitude are dropped, so elevation may use fewer points than distance.
        val alts = p.mapNotNull { it.alt }
        val gain = elevationGain(alts)
        val kmh = if (maxSpeed > 0) maxSpeed * 3.6 else null
        return RouteStats(dist, (moving / 1000).toInt(), gain, kmh, splits)
    }

    // Hystérésis : on n'ajoute que les montées ≥ 3 m depuis le dernier point de référence.
    fun elevationGain(alts: List<Double>): Double? {
        if (alts.size < 2) return null
        var gain = 0.0
        var ref = alts.first()
        for (a in alts.drop(1)) {
            // Example: 100, 102, 104, 101, 107 adds 4 at 104, moves ref down to 101, then adds 6
            // at 107, for a total gain of 10.
            if (a - ref >= 3) { gain += a - ref; ref = a }
            else if (ref - a >= 3) { ref = a }
        }
        return gain
    }

    // Piscine : longueur du bassin déduite de la médiane des longueurs valides (25, 33 ou 50 m).
    fun swim(laps: List<SwimLap>, fallbackDistanceM: Double? = null): SwimStats? {
        val l = laps.sortedBy { it.start }
        if (l.isEmpty()) return null
        // Missing lengths and lengths outside 10–100 m are ignored; the list is sorted so a median
        // can be read from it.
        val lens = l.mapNotNull { it.lengthM?.takeIf { v -> v in 10.0..100.0 } }.sorted()
        // For an even count this takes the upper median; with no valid lengths it is null.
        val med = lens.getOrNull(lens.size / 2)
        // The median snaps to the nearest of 25, 33 or 50; for example 30.5 becomes 33, and a tie
        // keeps the earlier value in the list.
        val pool = med?.let { m -> listOf(25, 33, 50).minByOrNull { kotlin.math.abs(it - m) } }
        val distance = when {
            lens.size == l.size -> lens.sum()          // toutes numérotées : distance fiable
            pool != null -> pool.toDouble() * l.size   // estimation explicite
            fallbackDistanceM != null -> fallbackDistanceM
            else -> 0.0
        }
        // Times are in milliseconds; negative lap durations count as zero, and the sum is
        // truncated to seconds.
        val active = l.sumOf { (it.end - it.start).coerceAtLeast(0) } / 1000
        // A gap of 10 s or more between one lap's end and the next lap's start counts as a rest.
        val restGaps = l.zipWithNext { a, b -> (b.start - a.end) / 1000 }.filter { it >= 10 }
        return SwimStats(
            lengths = l.size,
            poolM = pool,
            distanceM = distance,
            activeSec = active.toInt(),
            restCount = restGaps.size,
            restSec = restGaps.sum().toInt(),
        )
    }

    // --- Fractionné (pur, testable) ---

    data class Bout(val start: Long, val end: Long, val peak: Int, val avg: Int) {
        val sec: Int get() = ((end - start) / 1000).toInt()
    }

    data class BoutStats(
        val bouts: List<Bout>,
        val restsSec: List<Int>,        // durée entre reprises
        val recoveries: List<Int>,      // baisse de FC au cours de la pause
        val peak: Int,
    ) {
        val count get() = bouts.size
        val avgBoutSec get() = if (bouts.isEmpty()) 0 else bouts.sumOf { it.sec } / bouts.size
        val avgRestSec get() = if (restsSec.isEmpty()) 0 else restsSec.sum() / restsSec.size
        val workSec get() = bouts.sumOf { it.sec }
        val avgRecovery get() = if (recoveries.isEmpty()) null else recoveries.sum() / recoveries.size
    }

    /** Détecte les reprises depuis la FC ; un seuil adaptatif sépare effort et récup. */
    fun bouts(hr: List<HrSample>, start: Long, end: Long,
              minSec: Int = 20, mergeSec: Int = 15): BoutStats? {
        val s = hr.filter { it.time in start..end }.sortedBy { it.time }
        // Samples are kept only if they fall inside the inclusive window; fewer than 10 samples
        // give null.
        if (s.size < 10) return null

        val sorted = s.map { it.bpm }.sorted()
        // lo is the 10th percentile and hi the 95th, clamped to the last index; with 20 samples
        // these are indices 2 and 19.
        val lo = sorted[(sorted.size * 0.10).toInt()]
        val hi = sorted[minOf((sorted.size * 0.95).toInt(), sorted.lastIndex)]
        // A spread under 15 bpm yields no bouts, but peak is still the maximum bpm.
        if (hi - lo < 15) return BoutStats(emptyList(), emptyList(), emptyList(), sorted.last().roundToInt())
        // The threshold sits 55% of the way up; with lo 100 and hi 160 it is 133.
        val thr = lo + (hi - lo) * 0.55

        val raw = mutableListOf<LongRange>()
        var open: Long? = null
        var last = s.first().time
        // Each run of samples at or above thr becomes a range from its first to its last such
        // sample; a run still open at the end is closed after the loop.
        for (x in s) {
            if (x.bpm >= thr) {
                if (open == null) open = x.time
                last = x.time
            } else if (open != null) {
                raw += open!!..last
                open = null
            }
        }
        if (open != null) raw += open!!..last

        val merged = mutableListOf<LongRange>()
        for (r in raw) {
            val prev = merged.lastOrNull()
            // A range starting less than mergeSec after the previous one ends is joined to it.
            if (prev != null && (r.first - prev.last) < mergeSec * 1000L) {
                merged[merged.lastIndex] = prev.first..r.last
            } else merged.add(r)
        }

        // Bouts shorter than minSec are dropped only after merging; peak and average come from the
        // samples inside the range.
        val bouts = merged.filter { (it.last - it.first) >= minSec * 1000L }.map { r ->
            val slice = s.filter { it.time in r }
            Bout(r.first, r.last, slice.maxOf { it.bpm }.roundToInt(),
                slice.map { it.bpm }.average().roundToInt())
        }
        val rests = bouts.zipWithNext { a, b -> ((b.start - a.end) / 1000).toInt() }
        val recoveries = bouts.zipWithNext { a, b ->
            val pause = s.filter { it.time >= a.end && it.time <= b.start }
            // Recovery is the bout's peak minus the lowest bpm from its end to the next start;
            // pairs with no samples are skipped, so recoveries can be shorter than rests.
            pause.minOfOrNull { it.bpm }?.let { (a.peak - it).roundToInt() }
        }.filterNotNull()

        return BoutStats(bouts, rests, recoveries, sorted.last().roundToInt())
    }

    // Mise en forme commune.
    fun mmss(sec: Int) = "%d:%02d".format(sec / 60, sec % 60)
    /**
     * pace appends " /km" to the mm:ss form, where seconds are zero-padded; 360 becomes "6:00
     * /km".
     */
    fun pace(secPerKm: Int) = "${mmss(secPerKm)} /km"
}
