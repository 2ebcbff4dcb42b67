package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.IntervalValue
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.StageType
import com.braretix.coachsante.scoring.TimedValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Contexte « live » pour le coach : les données de santé de la plage demandée, regroupées en tranches
 * adaptées à la durée de la plage.
 */
object RecentData {
    /** Écart sans mesure de FC au-delà duquel on signale un trou récent. */
    const val GAP_MS = 15L * 60_000L

    /** Où l'import Apple Watch en est, à la génération : [forced] = une récupération a bien été lancée
     *  juste avant cette question ; [watchSeen] = dernier envoi de la montre enregistré par l'app. */
    data class Sync(val forced: Boolean, val watchSeen: Long?)

    /**
     * Largeur de tranche en minutes : 1 min si la plage tient dans 240 tranches, sinon des tranches plus
     * larges pour en rester à 240 au plus.
     */
    fun bucketMinutes(from: Long, to: Long): Int =
        maxOf(1, ceil((to - from) / 60_000.0 / 240.0).toInt())

    /**
     * Rend la plage [from, to) en lignes « heure valeur ». [day] fournit les métriques d'un jour ; on en
     * tire le stress par pas de 15 min, filtré sur la plage. [sync] dit à l'IA si l'import Apple Watch a
     * été relancé et quand la montre a envoyé pour la dernière fois.
     */
    fun build(
        raw: RawData,
        from: Long,
        to: Long,
        now: Long,
        zone: ZoneId,
        day: (LocalDate) -> DayMetrics?,
        sync: Sync? = null,
    ): JsonObject {
        /**
         * The range end is exclusive, so the day test uses to - 1. A range ending exactly at
         * midnight stays on one day and keeps the short "HH:mm" format, with no date prefix.
         */
        val fmt = DateTimeFormatter.ofPattern(
            if (LocalDate.ofInstant(Instant.ofEpochMilli(from), zone) ==
                LocalDate.ofInstant(Instant.ofEpochMilli(to - 1), zone)
            ) "HH:mm" else "dd/MM HH:mm",
        ).withZone(zone)
        val hm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        val bucketMin = bucketMinutes(from, to)
        val bucketMs = bucketMin * 60_000L
        /**
         * Ceiling division, so a partial last bucket still gets a slot. For example, 25 h gives
         * 7-min buckets and n = ceil(1500 / 7) = 215.
         */
        val n = ((to - from + bucketMs - 1) / bucketMs).toInt()
        fun bucketIdx(ms: Long): Int = ((ms - from) / bucketMs).toInt()

        // FC par tranche : moyenne, min–max (seulement sur les tranches regroupées).
        val hrSum = DoubleArray(n)
        val hrN = IntArray(n)
        /**
         * Starts at MAX_VALUE so the first sample always replaces it. Only buckets with hrN > 0
         * are emitted, so this start value never appears in the output.
         */
        val hrMin = DoubleArray(n) { Double.MAX_VALUE }
        val hrMax = DoubleArray(n)
        raw.hr.filter { it.time in from until to }.forEach { s ->
            val b = bucketIdx(s.time)
            if (b in 0 until n) {
                hrSum[b] += s.bpm; hrN[b]++
                hrMin[b] = minOf(hrMin[b], s.bpm); hrMax[b] = maxOf(hrMax[b], s.bpm)
            }
        }
        val fcRow = (0 until n).filter { hrN[it] > 0 }.map { b ->
            val avg = hrSum[b] / hrN[b]
            // A min–max spread is shown only for multi-minute buckets, and only when it is at
            // least 4 bpm.
            val range = if (bucketMin > 1 && hrMax[b] - hrMin[b] >= 4) " (${formatNum(hrMin[b])}–${formatNum(hrMax[b])})" else ""
            "${formatTime(fmt, from + b * bucketMs)} ${formatNum(avg)}$range"
        }

        // Stress : valeurs quotidiennes à pas de 15 min ancrées au minuit local de chaque jour.
        val stressRow = mutableListOf<String>()
        var d = LocalDate.ofInstant(Instant.ofEpochMilli(from), zone)
        val lastDay = LocalDate.ofInstant(Instant.ofEpochMilli(to - 1), zone)
        /**
         * Walks every local day touched by [from, to), lastDay included. Each day's stress slots
         * are counted from that day's own start-of-day in the zone.
         */
        while (!d.isAfter(lastDay)) {
            val midnight = d.atStartOfDay(zone).toInstant().toEpochMilli()
            day(d)?.stress?.forEachIndexed { i, v ->
                val t = midnight + i * 15L * 60_000L
                // Slots are kept only if they are non-null and fall inside [from, to).
                if (v != null && t >= from && t < to) stressRow += "${formatTime(fmt, t)} $v"
            }
            d = d.plusDays(1)
        }

        val stageFr = mapOf(
            StageType.AWAKE to "éveil", StageType.REM to "paradoxal", StageType.LIGHT to "léger",
            StageType.DEEP to "profond", StageType.ASLEEP to "endormi", StageType.OUT_OF_BED to "hors du lit",
        )
        /**
         * Any overlap with the range counts, so a sleep that started the previous evening is still
         * listed, with its full start and end.
         */
        val sleep = raw.sleeps.filter { it.end > from && it.start < to }.map { s ->
            buildJsonObject {
                put("plage", "${formatTime(fmt, s.start)}–${formatTime(fmt, s.end)}")
                // Phases use hm, which has no date, even when the range spans several days.
                put("phases", JsonArray(s.stages.filter { it.end > from && it.start < to }.map { p ->
                    JsonPrimitive("${hm.format(Instant.ofEpochMilli(p.start))}–${hm.format(Instant.ofEpochMilli(p.end))} " +
                        (stageFr[p.type] ?: p.type.name))
                }))
            }
        }
        val workouts = raw.workouts.filter { it.end > from && it.start < to }.map { w ->
            JsonPrimitive("${formatTime(fmt, w.start)}–${formatTime(fmt, w.end)} ${w.typeLabel}" +
                (w.kcal?.let { " · ${formatNum(it)} kcal" } ?: ""))
        }

        // Trou récent : seulement si la plage se termine à moins de 5 min de maintenant et qu'aucune FC
        // n'est arrivée depuis plus de [GAP_MS]. Pour une période passée, l'absence de FC n'est pas signalée.
        val lastHr = raw.hr.filter { it.time < to }.maxOfOrNull { it.time }
        /**
         * True when the range ends no more than 5 min before now, or later.
         */
        val endsNearNow = to >= now - 5 * 60_000L
        val recentGap = endsNearNow && (lastHr == null || now - lastHr > GAP_MS)

        return buildJsonObject {
            put("maintenant", hm.format(Instant.ofEpochMilli(now)))
            put("plage", "${formatTime(fmt, from)} → ${formatTime(fmt, to)}")
            put("tranche", if (bucketMin == 1) "1 min" else "$bucketMin min")
            put("fc_bpm", JsonArray(fcRow.map { JsonPrimitive(it) }))
            put("pas", JsonArray(sums(n, from, to, bucketMs, fmt, raw.steps, "").map { JsonPrimitive(it) }))
            put("kcal_actives", JsonArray(sums(n, from, to, bucketMs, fmt, raw.activeKcal, " kcal", 1).map { JsonPrimitive(it) }))
            put("distance_m", JsonArray(sums(n, from, to, bucketMs, fmt, raw.distance, " m").map { JsonPrimitive(it) }))
            put("etages", JsonArray(sums(n, from, to, bucketMs, fmt, raw.floors, "").map { JsonPrimitive(it) }))
            put("stress_par_quart_d_heure", JsonArray(stressRow.map { JsonPrimitive(it) }))
            put("vfc_ms", JsonArray(points(from, to, fmt, raw.hrv, " ms", 1).map { JsonPrimitive(it) }))
            put("fc_repos", JsonArray(points(from, to, fmt, raw.restingHr, " bpm").map { JsonPrimitive(it) }))
            put("spo2", JsonArray(points(from, to, fmt, raw.spo2, " %", 1).map { JsonPrimitive(it) }))
            put("respiration", JsonArray(points(from, to, fmt, raw.respiratory, " /min", 1).map { JsonPrimitive(it) }))
            put("temperature_poignet", JsonArray(raw.skinTempDelta
                .filter { it.end > from && it.start < to }
                .map { t -> JsonPrimitive("${formatTime(fmt, t.start)} ${if (t.value >= 0) "+" else ""}${formatNum(t.value, 2)} °C") }))
            put("sommeil", JsonArray(sleep))
            put("seances", JsonArray(workouts))
            // Heure et âge de la dernière mesure de chaque type, pour que l'IA voie la fraîcheur de la donnée.
            put("derniere_mesure", buildJsonObject {
                ago(hm, now, lastHr)?.let { put("fc", it) }
                // A steps segment can end after now. Its end is capped so the age never comes from
                // a future time.
                ago(hm, now, raw.steps.filter { it.start < to }.maxOfOrNull { it.end }?.coerceAtMost(now))?.let { put("pas", it) }
                ago(hm, now, raw.hrv.filter { it.time < to }.maxOfOrNull { it.time })?.let { put("vfc", it) }
                ago(hm, now, raw.spo2.filter { it.time < to }.maxOfOrNull { it.time })?.let { put("spo2", it) }
                // The sleep entry is omitted when the latest sleep ends after to. No earlier sleep
                // is used in its place.
                ago(hm, now, raw.sleeps.maxOfOrNull { it.end }?.takeIf { it <= to })?.let { put("sommeil", it) }
            })
            sync?.let { s ->
                // État de l'import Apple Watch : relance effectuée et âge du dernier envoi de la montre.
                put("import_force", s.forced)
                // ago returns a value whenever ms is non-null, which holds here.
                s.watchSeen?.let { put("apple_watch_dernier_envoi", ago(hm, now, it)) }
            }
            if (recentGap) put("trou_recent",
                "Aucune FC depuis ${lastHr?.let { "${(now - it) / 60_000} min" } ?: "le début de la plage"}" +
                    (if (sync?.forced == true) " même après avoir récupéré tout de suite les mesures déjà envoyées par l'Apple Watch" else "") +
                    ". La montre n'a pas encore envoyé ses dernières mesures : le jour, environ toutes les 15 min ; la nuit, watchOS ne l'autorise qu'environ une fois par heure. " +
                    "Dis-le simplement et propose d'ouvrir Halyn sur l'Apple Watch quelques secondes : elle envoie tout immédiatement, puis redemande.",
            )
        }
    }

    /** Horodatage formaté avec [fmt] (qui porte le fuseau). */
    private fun formatTime(fmt: DateTimeFormatter, ms: Long): String =
        fmt.format(Instant.ofEpochMilli(ms))

    /**
     * Locale.FRANCE gives a decimal comma, for example 36,5.
     */
    private fun formatNum(v: Double, digits: Int = 0): String =
        if (digits == 0) v.roundToInt().toString() else "%.${digits}f".format(Locale.FRANCE, v)

    /** Répartit chaque segment dans ses tranches en proportion du temps passé dedans, puis émet les
     *  tranches qui atteignent le seuil d'affichage (0,5, ou 0,05 avec décimales), « heure valeur ».
     *  [digits] décimales affichées. */
    private fun sums(
        n: Int, from: Long, to: Long, bucketMs: Long, fmt: DateTimeFormatter,
        segs: List<IntervalValue>, unit: String, digits: Int = 0,
    ): List<String> {
        val out = DoubleArray(n)
        for (s in segs) {
            if (s.end <= from || s.start >= to) continue
            // The floor of 1 avoids a division by zero for a segment whose start equals its end.
            val dur = (s.end - s.start).coerceAtLeast(1L)
            var t = maxOf(s.start, from)
            val end = minOf(s.end, to)
            while (t < end) {
                val b = ((t - from) / bucketMs).toInt()
                // Each chunk stops at the next bucket boundary. Its share is value × chunk / dur,
                // where dur is the whole segment, so any part outside [from, to) is dropped. For
                // example, 10 kcal over 12:00–12:10 with 6-min buckets from 12:00 gives 6 and 4.
                val chunk = minOf(end, from + (b + 1) * bucketMs) - t
                if (b in 0 until n) out[b] += s.value * chunk / dur
                t += chunk
            }
        }
        // The thresholds match the display rounding: 0.5 for whole numbers, 0.05 for one decimal.
        // Buckets that would print as 0 are left out.
        val threshold = if (digits == 0) 0.5 else 0.05
        return (0 until n).filter { out[it] >= threshold }
            .map { b -> "${formatTime(fmt, from + b * bucketMs)} ${formatNum(out[b], digits)}$unit" }
    }

    private fun points(
        from: Long, to: Long, fmt: DateTimeFormatter, values: List<TimedValue>, unit: String, digits: Int = 0,
    ): List<String> = values.filter { it.time in from until to }
        .map { p -> "${formatTime(fmt, p.time)} ${formatNum(p.value, digits)}$unit" }

    /**
     * The age is floored at 0, so a timestamp after now reads "il y a 0 min".
     */
    private fun ago(fmt: DateTimeFormatter, now: Long, ms: Long?): String? =
        ms?.let { "${fmt.format(Instant.ofEpochMilli(it))} (il y a ${((now - it) / 60_000).coerceAtLeast(0)} min)" }
}
