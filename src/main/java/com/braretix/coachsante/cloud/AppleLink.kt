package com.braretix.coachsante.cloud

import com.braretix.coachsante.scoring.ExtraKinds
import com.braretix.coachsante.scoring.ExtraValue
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.IntervalValue
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.RawSleep
import com.braretix.coachsante.scoring.RawWorkout
import com.braretix.coachsante.scoring.SleepStages
import com.braretix.coachsante.scoring.SourceKind
import com.braretix.coachsante.scoring.Stage
import com.braretix.coachsante.scoring.StageType
import com.braretix.coachsante.scoring.TimedValue
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.sport.SportCatalog
import java.io.File
import java.io.FileFilter
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.max
import kotlin.math.min

/**
 * Cerveau du « lien iPhone ». L'app iOS pousse ses échantillons HealthKit vers
 * la table `hk_samples` ; ce lien les tire et les injecte dans la fusion côté
 * Android (cf. [merge]).
 *
 * Cache JSONL MENSUEL sous `filesDir/apple/`, curseur dans `cursor.txt`,
 * tirage incrémental sur `inserted_at`. Format de ligne :
 * (uuid,type,start_ms,end_ms,value,meta).
 */
object AppleLink {

    const val ORIGIN = "orbe.iphone"

    /** Échantillon tel que poussé par iOS. */
    @Serializable
    data class Sample(
        val uuid: String,
        val type: String,
        val start: Long,
        val end: Long,
        val value: Double? = null,
        val meta: Map<String, String> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The directory is created on every call, so callers never find it missing.
     */
    private fun dir(filesDir: File) = File(filesDir, "apple").apply { mkdirs() }
    private fun cursorFile(filesDir: File) = File(dir(filesDir), "cursor.txt")

    private fun monthFile(filesDir: File, t: Long): File {
        val d = Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC)
        val name = String.format("%04d-%02d.jsonl", d.year, d.monthValue)
        return File(dir(filesDir), name)
    }

    data class Pulled(val count: Int, val oldestStart: Long?)

    /** Tire toutes les lignes inconnues de la table puis les cache. */
    suspend fun pull(api: CloudApi, filesDir: File): Pulled = withContext(Dispatchers.IO) {
        /**
         * A missing, unreadable or blank cursor file leaves `since` null, so the first page starts
         * from the oldest row in the table.
         */
        var since = runCatching { cursorFile(filesDir).readText().trim() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        var count = 0
        var oldest: Long? = null
        var same = 0
        while (true) {
            val query = buildString {
                append("select=uuid,type,start_ms,end_ms,value,meta,inserted_at")
                append("&order=inserted_at.asc,uuid.asc&limit=1000")
                // The first page compares strictly greater-than, so the row whose `inserted_at`
                // equals the stored cursor is not fetched again. Later pages take that time again
                // and skip the `same` rows of it already read.
                if (since != null) append(if (same > 0) "&inserted_at=gte." else "&inserted_at=gt.")
                    .append(URLEncoder.encode(since, "UTF-8"))
                if (same > 0) append("&offset=").append(same)
            }
            val rows = api.select("hk_samples", query)
            if (rows.isEmpty()) break
            val byMonth = HashMap<File, StringBuilder>()
            for (r in rows) {
                val o = r.jsonObject
                o["inserted_at"]?.jsonPrimitive?.contentOrNull?.let { if (it == since) same++ else { since = it; same = 1 } }
                val s = Sample(
                    uuid = o["uuid"]?.jsonPrimitive?.contentOrNull ?: continue,
                    type = o["type"]?.jsonPrimitive?.contentOrNull ?: continue,
                    start = o["start_ms"]?.jsonPrimitive?.longOrNull ?: continue,
                    end = o["end_ms"]?.jsonPrimitive?.longOrNull ?: continue,
                    value = o["value"]?.jsonPrimitive?.doubleOrNull,
                    meta = (o["meta"] as? JsonObject)?.mapValues {
                        // A JSON null in `meta` becomes an empty string, so the key is kept.
                        it.value.jsonPrimitive.contentOrNull ?: ""
                    } ?: emptyMap(),
                )
                // The file is chosen by the UTC month of `start`. A sample that crosses midnight
                // at the end of a month is stored only in its starting month.
                byMonth.getOrPut(monthFile(filesDir, s.start)) { StringBuilder() }
                    .append(json.encodeToString(Sample.serializer(), s)).append('\n')
                count++
                oldest = listOfNotNull(oldest, s.start).min()
            }
            for ((f, sb) in byMonth) f.appendText(sb.toString())
            // The cursor is written only after the page is appended. If the process stops between
            // the two writes, the page is pulled again, and `samples` folds the repeated lines by
            // uuid.
            since?.let { cursorFile(filesDir).writeText(it) }
            // A short page means the table is exhausted. A page of exactly 1000 rows costs one
            // more request, which comes back empty.
            if (rows.size < 1000) break
        }
        Pulled(count, oldest)
    }

    /** Vrai si [oldestStart] précède le début du jour J-2 (dans [zone]). */
    fun needsFullRefresh(oldestStart: Long?, now: Long, zone: ZoneId): Boolean =
        oldestStart != null && oldestStart <
                (LocalDate.ofInstant(Instant.ofEpochMilli(now), zone)
                    .minusDays(2)).atStartOfDay(zone).toInstant().toEpochMilli()

    /** Échantillons cachés chevauchant [from - 24 h, to[. */
    fun samples(filesDir: File, from: Long, to: Long): List<Sample> {
        val out = LinkedHashMap<String, Sample>() // uuid → dernier état
        for (f in dir(filesDir).listFiles(FileFilter { it.name.endsWith(".jsonl") }) ?: emptyArray()) {
            f.useLines { lines ->
                for (line in lines) {
                    val s = runCatching { json.decodeFromString(Sample.serializer(), line) }
                        .getOrNull() ?: continue
                    // The lower bound is widened by 24 h on `end`. A sample ending up to a day
                    // before `from` is still returned. When a uuid repeats, the line read last
                    // replaces the earlier one.
                    if (s.end >= from - 24 * 3600_000L && s.start < to) out[s.uuid] = s
                }
            }
        }
        // The map's insertion order depends on the file listing, so the result is re-sorted by
        // start.
        return out.values.sortedBy { it.start }
    }

    /**
     * Historique de température poignet ([days] jours avant [before]), lu depuis
     * les caches mensuels locaux, sans repasser par le réseau.
     */
    fun tempHistory(filesDir: File, before: Long, days: Int = 60): List<Sample> =
        samples(filesDir, before - days * 86_400_000L, before)
            .filter { it.type == "wrist_temp" && it.value != null && it.start < before }

    /** Date de dernière modification du cache mensuel le plus récent. */
    fun lastSampleAt(filesDir: File): Long? =
        dir(filesDir).listFiles(FileFilter { it.name.endsWith(".jsonl") })?.maxOfOrNull { it.lastModified() }

    // ── Réconciliation ────────────────────────────────────────────────────

    /**
     * Fusionne les échantillons iOS dans [raw] : les entrées de source fusionnée
     * postérieures à [linkedAt] sont retirées, puis les données iOS ajoutées.
     */
    fun merge(raw: RawData, samples: List<Sample>, linkedAt: Long, tempHistory: List<Sample> = emptyList()): RawData {
        val l = toRaw(samples, tempHistory)
        // Entrée de source fusionnée (SourceKind.MERGE) datée à partir de la liaison.
        fun fy(o: String, t: Long) = SourceKind.of(o) == SourceKind.MERGE && t >= linkedAt
        // Interval kinds are tested on `start`, while sleeps and skin temperature are tested on
        // `end`. MERGE entries dated before `linkedAt`, and all other sources, are kept alongside
        // the iOS data.
        return raw.copy(
            hr = raw.hr.filterNot { fy(it.origin, it.time) } + l.hr,
            restingHr = raw.restingHr.filterNot { fy(it.origin, it.time) } + l.restingHr,
            hrv = raw.hrv.filterNot { fy(it.origin, it.time) } + l.hrv,
            spo2 = raw.spo2.filterNot { fy(it.origin, it.time) } + l.spo2,
            respiratory = raw.respiratory.filterNot { fy(it.origin, it.time) } + l.respiratory,
            skinTempDelta = raw.skinTempDelta.filterNot { fy(it.origin, it.end) } + l.skinTempDelta,
            vo2max = raw.vo2max.filterNot { fy(it.origin, it.time) } + l.vo2max,
            weight = raw.weight.filterNot { fy(it.origin, it.time) } + l.weight,
            height = raw.height.filterNot { fy(it.origin, it.time) } + l.height,
            bodyFat = raw.bodyFat.filterNot { fy(it.origin, it.time) } + l.bodyFat,
            leanMass = raw.leanMass.filterNot { fy(it.origin, it.time) } + l.leanMass,
            sleeps = raw.sleeps.filterNot { fy(it.origin, it.end) } + l.sleeps,
            workouts = raw.workouts.filterNot { fy(it.origin, it.start) } + l.workouts,
            steps = raw.steps.filterNot { fy(it.origin, it.start) } + l.steps,
            activeKcal = raw.activeKcal.filterNot { fy(it.origin, it.start) } + l.activeKcal,
            totalKcal = raw.totalKcal.filterNot { fy(it.origin, it.start) } + l.totalKcal,
            distance = raw.distance.filterNot { fy(it.origin, it.start) } + l.distance,
            floors = raw.floors.filterNot { fy(it.origin, it.start) } + l.floors,
            extras = raw.extras.filterNot { fy(it.origin, it.start) } + l.extras,
        )
    }

    /**
     * Échantillons iOS → RawData de la fusion, origine [ORIGIN].
     *
     * [tempHistory] = historique plus ancien de `wrist_temp` : sert UNIQUEMENT au
     * baseline du delta de température (médiane des 30 mesures précédentes).
     */
    fun toRaw(samples: List<Sample>, tempHistory: List<Sample> = emptyList()): RawData {
        fun timedValues(type: String): List<TimedValue> =
            samples.filter { it.type == type && it.value != null }
                .map { TimedValue(it.start, it.value!!, ORIGIN) }

        fun intervalValues(type: String): List<IntervalValue> =
            samples.filter { it.type == type && it.value != null }
                .map { IntervalValue(it.start, it.end, it.value!!, ORIGIN) }

        val hr = samples.filter { it.type == "hr" && it.value != null }
            .map { HrSample(it.start, it.value!!, ORIGIN) }

        // Delta de température poignet : écart à la médiane des 30 mesures
        // précédentes (au moins 3) ; seules les mesures de [samples] sont émises.
        val inWindow = samples.filter { it.type == "wrist_temp" && it.value != null }
            .map { it.uuid }.toSet()
        // `tempHistory` comes first, so when a uuid appears in both lists, the copy from `samples`
        // wins in `associateBy`.
        val allTemps = (tempHistory + samples)
            .filter { it.type == "wrist_temp" && it.value != null }
            .associateBy { it.uuid } // le cache frais (samples) prime sur l'ancien
            .values.sortedBy { it.start }
        // History readings serve only as a baseline. Only uuids present in `samples` produce an
        // output value.
        val wristTemp = allTemps.mapIndexedNotNull { i, s ->
            if (s.uuid !in inWindow) return@mapIndexedNotNull null
            // This takes up to the 30 readings that precede by start. For an even count, the upper
            // of the two middle values is used. Example: the sorted window [36.1, 36.2, 36.4,
            // 36.5] gives index 2, so the baseline is 36.4. A reading of 36.8 then yields a delta
            // of 0.4.
            val prev = allTemps.subList(max(0, i - 30), i).map { it.value!! }.sorted()
            // A reading with fewer than 3 earlier readings is dropped rather than emitted with a
            // partial baseline.
            if (prev.size >= 3) IntervalValue(
                s.start, s.end, s.value!! - prev[prev.size / 2], ORIGIN,
                prev[prev.size / 2],
            ) else null
        }
        val spo2 = timedValues("spo2")
        val resp = timedValues("resp")
        val rhr = timedValues("rhr")
        val hrv = timedValues("hrv")
        val vo2max = timedValues("vo2")
        val weight = timedValues("weight")
        val height = timedValues("height")
        val fat = timedValues("fat")
        val lean = timedValues("lean")

        val sleeps = sleeps(samples.filter { it.type == "sleep" })
        val workouts = dedupeWorkouts(samples.filter { it.type == "workout" })
            .map { s ->
                val (label, cat) = activity(s.meta["activity"], s.meta["indoor"])
                // The `ios-` prefix keeps these ids apart from workout ids of other origins.
                RawWorkout("ios-${s.uuid}", ORIGIN, s.start, s.end, label, cat,
                    kcal = s.meta["kcal"]?.toDoubleOrNull(),
                    distanceM = s.meta["distance_m"]?.toDoubleOrNull())
            }

        return RawData(
            hr = hr, restingHr = rhr, hrv = hrv, spo2 = spo2, respiratory = resp,
            skinTempDelta = wristTemp, vo2max = vo2max, weight = weight, height = height,
            bodyFat = fat, leanMass = lean, sleeps = sleeps, workouts = workouts,
            steps = intervalValues("steps"),
            activeKcal = intervalValues("active_kcal"),
            // Calories TOTALES = actif + basal (`basal_kcal` poussé par iOS).
            totalKcal = intervalValues("active_kcal") + intervalValues("basal_kcal"),
            distance = intervalValues("distance"),
            floors = intervalValues("floors"),
            extras = samples.filter { it.type in ExtraKinds.all && (it.value != null || it.type in ExtraKinds.events) }
                .map {
                    // Événements ponctuels : comptés 1.0 quand ils entrent dans RawData.
                    val v = if (it.type in ExtraKinds.events) 1.0 else it.value!!
                    // Event kinds always carry 1.0, even when iOS sent a value.
                    ExtraValue(it.type, it.start, it.end, v, ORIGIN)
                },
        )
    }

    /**
     * Séances en double (même `activity`, chevauchement supérieur à la moitié de
     * la plus courte) : on garde la plus longue. Résultat trié par début.
     */
    fun dedupeWorkouts(ws: List<Sample>): List<Sample> {
        val kept = mutableListOf<Sample>()
        // Workouts are visited longest first, so among duplicates the first one kept is the
        // longest.
        for (w in ws.sortedByDescending { it.end - it.start }) {
            val dup = kept.any { k ->
                val overlap = min(k.end, w.end) - max(k.start, w.start)
                // Two sessions that both lack `activity` compare equal on this test.
                k.meta["activity"] == w.meta["activity"] &&
                    overlap * 2 > minOf(k.end - k.start, w.end - w.start)
            }
            if (!dup) kept += w
        }
        return kept.sortedBy { it.start }
    }

    /**
     * Stages iOS (une ligne par étape) → une session par nuit. Regroupement par
     * chaîne de stages (> 1 h de trou = autre nuit). Si des stages viennent d'une
     * Watch, seuls ceux-là sont gardés.
     */
    fun sleeps(stages: List<Sample>): List<RawSleep> {
        // Stages with a null value or a value that truncates to 0 are discarded before grouping.
        val esp = stages.filter { it.value != null && it.value!!.toInt() != 0 }
        // The "Watch" match ignores case. When any Watch stage exists, every other stage is
        // ignored, even on other nights.
        val watch = esp.filter { it.meta["device"]?.contains("Watch", true) == true }
        val dominant = if (watch.isNotEmpty()) watch else esp
        val chains = mutableListOf<MutableList<Sample>>()
        for (s in dominant.sortedBy { it.start }) {
            val current = chains.lastOrNull()
            // The gap is measured from the latest end in the chain, not from the last stage added.
            // Example: stages ending at 23:00 and starting at 00:00 still chain, since the gap is
            // exactly 60 min.
            if (current != null && s.start - current.maxOf { it.end } <= 60 * 60_000L) {
                current += s
            } else {
                chains += mutableListOf(s)
            }
        }
        // The id comes from the earliest-starting stage, because the chains are built in start
        // order.
        return chains.map { chain ->
            RawSleep(
                id = "ios-sleep-${chain.first().uuid}", origin = ORIGIN,
                start = chain.minOf { it.start }, end = chain.maxOf { it.end },
                stages = SleepStages.flatten(chain.mapNotNull { s ->
                    val type = when (s.value!!.toInt()) {
                        // Codes outside 1–5 yield no stage. A night left with no stage is dropped
                        // by the final filter.
                        1 -> StageType.ASLEEP; 2 -> StageType.AWAKE; 3 -> StageType.LIGHT
                        4 -> StageType.DEEP; 5 -> StageType.REM; else -> null
                    } ?: return@mapNotNull null
                    Stage(s.start, s.end, type)
                }),
            )
        }.filter { it.stages.isNotEmpty() }
    }

    /**
     * Valeur iOS (`HKWorkoutActivityType` brut), [indoor] = `meta.indoor`. La table
     * vit dans [SportCatalog] — repli « Activité » / OTHER pour un id non mappé.
     */
    fun activity(v: String?, indoor: String? = null): Pair<String, WorkoutCategory> =
        SportCatalog.fromApple(v, indoor)?.let { it.label to it.category }
            ?: ("Activité" to WorkoutCategory.OTHER)
}
