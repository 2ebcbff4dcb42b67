/*
 * Converts the samples returned by AppleLink into Health Connect records and writes them there,
 * giving each one a client record id that starts with PREFIX so that its copies can be recognised,
 * replaced and removed later. syncIfEnabled builds every record and drops those dated before the
 * stored resume day. Then, for each record type, it reads what Health Connect already holds over
 * the covered days, skips the days where another Apple-like source has data, deletes its own
 * copies on those days and inserts the rest. removeAll pages through every type and deletes all
 * prefixed records. Both entry points run on the IO dispatcher under the shared lock, and both
 * read or reset the KEY_UNTIL day stored in the key-value table.
 */
package com.braretix.coachsante.cloud

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.TemperatureDelta

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.healthconnect.RecordTimes
import com.braretix.coachsante.scoring.StageType

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Écrit les données Apple dans Health Connect. Les records écrits sont identifiés
 * par un identifiant client préfixé "halyn-apple:".
 */
object AppleHcSync {
    /**
     * Each id written is this prefix plus a type tag and a sample key (uuid, hour or start time),
     * so rebuilding the same sample gives the same id and isCopy can recognise it.
     */
    const val PREFIX = "halyn-apple:"
    /**
     * Own package: otherApple returns false for it before any device check, because our copies
     * also carry an Apple device.
     */
    private const val SELF = "com.braretix.coachsante"
    /**
     * Origin package that otherApple always counts as a competing source, whatever device it
     * reports.
     */
    private const val IMPORT = "com.braretix.healthimport"
    /**
     * Writing is on only when this key holds exactly "1"; a missing key or any other value means
     * off.
     */
    const val KEY_ON = "apple.hc_write"
    /**
     * Stored with LocalDate.toString and read back with LocalDate.parse, so the value must stay in
     * ISO form; a blank value means the next sync processes the whole history.
     */
    private const val KEY_UNTIL = "apple.hc_until" // dernier jour traité
    /**
     * Serialises syncIfEnabled and removeAll so that a removal cannot interleave with a write;
     * Mutex is not reentrant, so code that holds it must not call either entry point.
     */
    internal val lock = Mutex()

    /** Types écrits dans Health Connect. */
    val types: List<KClass<out androidx.health.connect.client.records.Record>> = listOf(
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        HeartRateVariabilityRmssdRecord::class,
        OxygenSaturationRecord::class,
        RespiratoryRateRecord::class,
        Vo2MaxRecord::class,
        WeightRecord::class,
        HeightRecord::class,
        BodyFatRecord::class,
        SleepSessionRecord::class,
        ExerciseSessionRecord::class,
        StepsRecord::class,
        ActiveCaloriesBurnedRecord::class,
        DistanceRecord::class,
        FloorsClimbedRecord::class,
        SkinTemperatureRecord::class,
    )

    /**
     * Recomputed on each access, one write permission per entry in types, so adding a type also
     * changes the permissions that must be granted.
     */
    val writePermissions: Set<String>
        get() = types.map { HealthPermission.getWritePermission(it) }.toSet()

    /**
     * written and removed count records passed to the insert and delete calls; skippedDays counts
     * distinct local days, across all types, on which another source was found.
     */
    data class Result(val written: Int, val removed: Int, val skippedDays: Int)

    /**
     * Only the client record id is checked; a record without one is never treated as a copy.
     */
    fun isCopy(r: androidx.health.connect.client.records.Record): Boolean =
        r.metadata.clientRecordId?.startsWith(PREFIX) == true

    suspend fun enabled(c: AppContainer): Boolean = c.db.kv().get(KEY_ON) == "1"

    suspend fun setEnabled(c: AppContainer, on: Boolean) {
        c.db.kv().put(KvEntity(KEY_ON, if (on) "1" else "0"))
        // Turning writing on clears the resume day so that the next sync rewrites the full
        // history; turning it off leaves the stored day as it is.
        if (on) c.db.kv().put(KvEntity(KEY_UNTIL, ""))
    }

    /**
     * Si l'écriture est activée, écrit les données Apple dans Health Connect. Les jours où
     * une autre source Apple est déjà présente pour un type sont laissés de côté.
     * `full` retraite tout l'historique au lieu de reprendre au dernier jour traité.
     */
    suspend fun syncIfEnabled(c: AppContainer, full: Boolean = false): Result = withContext(Dispatchers.IO) { lock.withLock {
        // Every early exit returns zeros and leaves KEY_UNTIL untouched.
        if (!enabled(c)) return@withLock Result(0, 0, 0)
        val kv = c.db.kv()
        val client = c.healthConnect.clientOrNull() ?: return@withLock Result(0, 0, 0)
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // Samples are always read from epoch 0; the incremental cut happens only after build, on
        // the built records.
        val samples = AppleLink.samples(c.app.filesDir, 0L, now)
        val tempHistory = AppleLink.tempHistory(c.app.filesDir, now)
        // With full, or when the stored value is missing or blank, since is null and every built
        // record is kept.
        val since = if (full) null
            else kv.get(KEY_UNTIL)?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) }
        // A record is dropped only when its start day is strictly before since, so the stored day
        // itself is rebuilt on each run; records with no resolvable day give null, which is not
        // true, and are kept.
        val built = build(samples, tempHistory, zone)
            .filter { r -> since == null || day(r, zone)?.isBefore(since) != true }
        // Records with no start day are ignored here, so they do not widen the read range.
        val days = built.mapNotNull { day(it, zone) }
        // No dated record remains: return zeros without reading Health Connect or moving the
        // stored day.
        val first = days.minOrNull() ?: return@withLock Result(0, 0, 0)
        val last = days.maxOrNull() ?: first
        // The window runs from midnight of the first day to midnight after the last day, in the
        // system zone, so existing records are read over whole local days.
        val range = TimeRangeFilter.between(
            first.atStartOfDay(zone).toInstant(),
            last.plusDays(1).atStartOfDay(zone).toInstant())
        var written = 0
        var removed = 0
        val skipped = HashSet<LocalDate>()
        for (t in types) {
            val mine = built.filter { t.java.isInstance(it) }
            if (mine.isEmpty()) continue
            // readAll throws on a failed read; that aborts the sync before KEY_UNTIL is saved,
            // while the types already handled keep their writes.
            val existing = readAll(client, t, range)
            // Days on which any record of this type comes from another source; on those days only
            // this type is held back, not the others.
            val otherDays = existing.filter { otherApple(it) }.mapNotNull { day(it, zone) }.toSet()
            // skipped is a set, so a day found for several types counts once in skippedDays.
            skipped += otherDays
            // Nos anciennes copies sur ces jours sont retirées.
            val stale = existing.filter { isCopy(it) && day(it, zone) in otherDays }
                .mapNotNull { it.metadata.clientRecordId }
            // Deletion uses client record ids only, in batches of 1000, and each batch adds its
            // size to removed.
            stale.chunked(1000).forEach { client.deleteRecords(t, emptyList(), it); removed += it.size }
            // Records on the remaining days, including those with no start day, are inserted in
            // batches of 1000.
            mine.filter { day(it, zone) !in otherDays }
                .chunked(1000).forEach { client.insertRecords(it); written += it.size }
        }
        // Reached only when every type succeeded; stores the latest built day, not today's date,
        // so the next run starts again from that day.
        kv.put(KvEntity(KEY_UNTIL, last.toString()))
        Result(written, removed, skipped.size)
    } }

    /**
     * Efface de Health Connect toutes les copies écrites par ce module ; renvoie le nombre
     * de records supprimés.
     */
    suspend fun removeAll(c: AppContainer): Int = withContext(Dispatchers.IO) { lock.withLock {
        var removed = 0
        // Without a client, 0 is returned and the resume day is left as it was.
        val client = c.healthConnect.clientOrNull() ?: return@withLock 0
        for (t in types) {
            val ids = ArrayList<String>()
            val cids = ArrayList<String>()
            var pageToken: String? = null
            try {
                do {
                    // TimeRangeFilter.before(Instant.MAX) covers every record of the type,
                    // whatever its time.
                    val resp = client.readRecords(
                        ReadRecordsRequest(t, TimeRangeFilter.before(java.time.Instant.MAX),
                            pageSize = 1000, pageToken = pageToken))
                    // Only prefixed records are collected; both the system id and the client id of
                    // each one are kept.
                    for (r in resp.records) if (isCopy(r)) {
                        ids += r.metadata.id
                        r.metadata.clientRecordId?.let { cids += it }
                    }
                    pageToken = resp.pageToken
                } while (pageToken != null)
                // First pass deletes by system id; removed counts only these.
                ids.chunked(1000).forEach { client.deleteRecords(t, it, emptyList()); removed += it.size }
                // Second pass deletes by client id and adds nothing to removed.
                cids.chunked(1000).forEach { client.deleteRecords(t, emptyList(), it) }
            } catch (e: Exception) {
                // Any other failure ends this type only, and the loop moves on to the next one;
                // cancellation is rethrown so that the coroutine still stops.
                if (e is kotlinx.coroutines.CancellationException) throw e
            }
        }
        // Cleared even when some types failed, so the next sync rebuilds the whole history.
        c.db.kv().put(KvEntity(KEY_UNTIL, ""))
        removed
    } }

    // ─── Lecture paginée des records du système ───────────────────────────

    /** Lit toutes les pages ; en cas d'erreur, l'exception est propagée. */
    internal suspend fun readAll(client: HealthConnectClient,
                                cls: KClass<out androidx.health.connect.client.records.Record>,
                                range: TimeRangeFilter): List<androidx.health.connect.client.records.Record> {
        val out = ArrayList<androidx.health.connect.client.records.Record>()
        var token: String? = null
        do {
            // Pages are appended until a response carries no pageToken, so the whole range is held
            // in memory.
            val resp = client.readRecords(
                ReadRecordsRequest(cls, range, pageSize = 5000, pageToken = token))
            out += resp.records
            token = resp.pageToken
        } while (token != null)
        return out
    }

    /** Vient d'une autre source Apple que nous (import, pont tiers ou appareil Apple). */
    internal fun otherApple(r: androidx.health.connect.client.records.Record): Boolean {
        val o = r.metadata.dataOrigin.packageName
        if (o == SELF) return false
        // These two origins count as another source whatever device metadata they carry.
        if (o == "com.mergecorp.mergeandroid" || o == IMPORT) return true
        // Any other origin counts only through its device; a record without device metadata does
        // not count.
        val d = r.metadata.device ?: return false
        // Case-insensitive: a manufacturer containing "apple", or a model containing "apple watch"
        // or "iphone", matches.
        return (d.manufacturer ?: "").contains("apple", true) ||
            ((d.model ?: "").let { it.contains("apple watch", true) || it.contains("iphone", true) })
    }

    /** Jour local du début du record. */
    internal fun day(r: androidx.health.connect.client.records.Record, zone: ZoneId): LocalDate? =
        RecordTimes.span(r)?.start?.atZone(zone)?.toLocalDate()

    // ─── Écriture ───────────────────────────────────────────────────────────

    private fun meta(id: String, deviceName: String?, recorded: Boolean = false): Metadata {
        // A name containing "iphone" in any case gives a phone device; every other name, including
        // null, gives a watch.
        val iphone = deviceName?.contains("iphone", true) == true
        val d = Device(
            type = if (iphone) Device.TYPE_PHONE else Device.TYPE_WATCH,
            manufacturer = "Apple",
            model = when {
                iphone -> "iPhone"
                // A null or blank name falls back to "Apple Watch"; any other name is used
                // unchanged as the model.
                deviceName.isNullOrBlank() -> "Apple Watch"
                else -> deviceName
            })
        // now is passed after the client record id as its version, so a later build carries a
        // larger value for the same id.
        val now = System.currentTimeMillis()
        // Only workouts pass recorded = true and get actively recorded metadata; all others are
        // auto-recorded.
        return if (recorded) Metadata.activelyRecorded(d, PREFIX + id, now)
        else Metadata.autoRecorded(d, PREFIX + id, now)
    }

    /** Convertit les échantillons Apple en records Health Connect (identifiants clients stables). */
    internal fun build(samples: List<AppleLink.Sample>,
                       tempHistory: List<AppleLink.Sample>,
                       zone: ZoneId): List<androidx.health.connect.client.records.Record> {
        val out = ArrayList<androidx.health.connect.client.records.Record>()
        // Samples with a null value are dropped, except sleep and workout samples, which are kept
        // whatever their value; the rest are grouped by their type string.
        val byType = samples.filter { it.value != null || it.type == "sleep" || it.type == "workout" }
            .groupBy { it.type }

        fun instantOf(ms: Long) = Instant.ofEpochMilli(ms)
        // The offset is looked up at each instant, so a record that spans a DST change can get
        // different start and end offsets.
        fun offsetOf(ms: Long) = zone.rules.getOffset(Instant.ofEpochMilli(ms))

        // FC : un record par heure.
        byType["hr"].orEmpty()
            .filter { it.value!! in 25.0..250.0 }
            .groupBy { it.start / 3_600_000 }
            .forEach { (h, pts) ->
                val sorted = pts.sortedBy { it.start }
                // Readings outside 25..250 are dropped and the rest are grouped by epoch hour
                // (start / 3_600_000): starts at 7_200_500 and 10_799_000 both give hour 2 and id
                // hr:7200000. The end is at least one second after the last reading's start, so a
                // single reading still gives an interval with end after start, but the end offset
                // is taken at that reading's own end.
                addSafe(out) { HeartRateRecord(
                    instantOf(sorted.first().start), offsetOf(sorted.first().start),
                    instantOf(maxOf(sorted.last().start + 1000, sorted.last().end)), offsetOf(sorted.last().end),
                    sorted.map { HeartRateRecord.Sample(instantOf(it.start), it.value!!.toLong()) },
                    meta("hr:${h * 3_600_000}", sorted.first().meta["device"])) }
            }
        // Resting heart rate is placed at the sample's end instant, and toLong truncates the
        // value, so 58.9 becomes 58.
        byType["rhr"].orEmpty().forEach { s -> addSafe(out) {
            RestingHeartRateRecord(instantOf(s.end), offsetOf(s.end), s.value!!.toLong(),
                meta("rhr:${s.uuid}", s.meta["device"])) } }
        // Point types from here to body fat use the sample start as their time and type:uuid as
        // the id.
        byType["hrv"].orEmpty().forEach { s -> addSafe(out) {
            HeartRateVariabilityRmssdRecord(instantOf(s.start), offsetOf(s.start), s.value!!,
                meta("hrv:${s.uuid}", s.meta["device"])) } }
        // The value is taken directly as a percentage; a value the record rejects makes the
        // constructor throw, and addSafe drops that sample.
        byType["spo2"].orEmpty().forEach { s -> addSafe(out) {
            OxygenSaturationRecord(instantOf(s.start), offsetOf(s.start),
                Percentage(s.value!!), meta("spo2:${s.uuid}", s.meta["device"])) } }
        byType["resp"].orEmpty().forEach { s -> addSafe(out) {
            RespiratoryRateRecord(instantOf(s.start), offsetOf(s.start), s.value!!,
                meta("resp:${s.uuid}", s.meta["device"])) } }
        byType["vo2"].orEmpty().forEach { s -> addSafe(out) {
            Vo2MaxRecord(instantOf(s.start), offsetOf(s.start),
                meta("vo2:${s.uuid}", s.meta["device"]), s.value!!,
                Vo2MaxRecord.MEASUREMENT_METHOD_OTHER) } }
        byType["weight"].orEmpty().forEach { s -> addSafe(out) {
            WeightRecord(instantOf(s.start), offsetOf(s.start), Mass.kilograms(s.value!!),
                meta("weight:${s.uuid}", s.meta["device"])) } }
        // The value is divided by 100 before Length.meters, so it is read as centimetres: 180
        // becomes 1.8 m.
        byType["height"].orEmpty().forEach { s -> addSafe(out) {
            HeightRecord(instantOf(s.start), offsetOf(s.start), Length.meters(s.value!! / 100.0),
                meta("height:${s.uuid}", s.meta["device"])) } }
        byType["fat"].orEmpty().forEach { s -> addSafe(out) {
            BodyFatRecord(instantOf(s.start), offsetOf(s.start), Percentage(s.value!!),
                meta("fat:${s.uuid}", s.meta["device"])) } }

        // interval keeps only samples with start before end and a value above 0; steps are then
        // truncated and raised to at least 1, so 0.4 passes the filter and becomes 1.
        interval(byType, out, "steps") { s, m -> StepsRecord(
            instantOf(s.start), offsetOf(s.start), instantOf(s.end), offsetOf(s.end),
            s.value!!.toLong().coerceAtLeast(1), m) }
        interval(byType, out, "distance") { s, m -> DistanceRecord(
            instantOf(s.start), offsetOf(s.start), instantOf(s.end), offsetOf(s.end),
            Length.meters(s.value!!), m) }
        interval(byType, out, "active_kcal") { s, m -> ActiveCaloriesBurnedRecord(
            instantOf(s.start), offsetOf(s.start), instantOf(s.end), offsetOf(s.end),
            Energy.kilocalories(s.value!!), m) }
        interval(byType, out, "floors") { s, m -> FloorsClimbedRecord(
            instantOf(s.start), offsetOf(s.start), instantOf(s.end), offsetOf(s.end),
            s.value!!, m) }

        // Sommeil : une session par nuit extraite, avec ses phases.
        val raw = AppleLink.toRaw(samples, tempHistory)
        // Sleep sessions come from AppleLink.toRaw, not from the grouped samples; each gets id
        // sleep:<id>, always the watch device, and its stages mapped through stage.
        raw.sleeps.forEach { su ->
            addSafe(out) { SleepSessionRecord(
                instantOf(su.start), offsetOf(su.start), instantOf(su.end), offsetOf(su.end),
                meta("sleep:${su.id}", "Apple Watch"),
                stages = su.stages.map { st -> SleepSessionRecord.Stage(
                    instantOf(st.start), instantOf(st.end), stage(st.type)) }) }
        }

        // Séances : dédoublonnées, celles de durée nulle sont ignorées.
        AppleLink.dedupeWorkouts(byType["workout"].orEmpty())
            .filter { it.start < it.end }
            .forEach { s ->
                val label = AppleLink.activity(s.meta["activity"]).first
                // The title is the first element returned by AppleLink.activity, while the
                // exercise type comes from exerciseType applied to the same raw activity key.
                addSafe(out) { ExerciseSessionRecord(
                    instantOf(s.start), offsetOf(s.start), instantOf(s.end), offsetOf(s.end),
                    meta("workout:${s.uuid}", s.meta["device"], true), exerciseType(s.meta["activity"]),
                    title = label) }
            }

        // Température cutanée : l'écart à la baseline dans `deltas`, la baseline une fois.
        for (iv in raw.skinTempDelta) {
            val baseline = iv.baseline ?: continue // sans baseline, pas de record
            // The end is pushed to at least one minute after the start, but the end offset still
            // uses iv.end; the id is built from the interval start in epoch milliseconds.
            addSafe(out) { SkinTemperatureRecord(
                instantOf(iv.start), offsetOf(iv.start),
                instantOf(maxOf(iv.end, iv.start + 60_000)), offsetOf(iv.end),
                metadata = meta("temp:${iv.start}", "Apple Watch"),
                deltas = listOf(SkinTemperatureRecord.Delta(
                    instantOf(iv.start), TemperatureDelta.celsius(iv.value))),
                baseline = Temperature.celsius(baseline),
                measurementLocation = SkinTemperatureRecord.MEASUREMENT_LOCATION_WRIST) }
        }
        return out
    }

    /**
     * runCatching catches any Throwable from make, such as a constructor's validation or a !! on a
     * null value, so one bad sample loses only its own record.
     */
    private fun addSafe(out: MutableList<androidx.health.connect.client.records.Record>,
                        make: () -> androidx.health.connect.client.records.Record) {
        runCatching { out.add(make()) } // un record invalide est ignoré
    }

    private fun interval(byType: Map<String, List<AppleLink.Sample>>,
                         out: MutableList<androidx.health.connect.client.records.Record>,
                         type: String,
                         make: (AppleLink.Sample, Metadata) -> androidx.health.connect.client.records.Record) {
        // value!! cannot fail here, because byType keeps null values only for sleep and workout;
        // ids take the form type:uuid, for example steps:<uuid>.
        byType[type].orEmpty().filter { it.start < it.end && it.value!! > 0 }.forEach { s ->
            addSafe(out) { make(s, meta("$type:${s.uuid}", s.meta["device"])) }
        }
    }

    /**
     * Any StageType not listed falls back to the generic sleeping stage.
     */
    private fun stage(t: StageType): Int = when (t) {
        StageType.AWAKE -> SleepSessionRecord.STAGE_TYPE_AWAKE
        StageType.LIGHT -> SleepSessionRecord.STAGE_TYPE_LIGHT
        StageType.DEEP -> SleepSessionRecord.STAGE_TYPE_DEEP
        StageType.REM -> SleepSessionRecord.STAGE_TYPE_REM
        StageType.OUT_OF_BED -> SleepSessionRecord.STAGE_TYPE_OUT_OF_BED
        else -> SleepSessionRecord.STAGE_TYPE_SLEEPING
    }

    // Clé d'activité → type d'exercice Health Connect ; clé inconnue ou absente : autre séance.
    private fun exerciseType(key: String?) = when (key) {
        "running"     -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
        "walking"     -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
        "hiking"      -> ExerciseSessionRecord.EXERCISE_TYPE_HIKING
        "hiit"        -> ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING
        "yoga"        -> ExerciseSessionRecord.EXERCISE_TYPE_YOGA
        "pilates"     -> ExerciseSessionRecord.EXERCISE_TYPE_PILATES
        "swimming_pool" -> ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL
        "swimming_open" -> ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER
        "cycling"     -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING
        "soccer"      -> ExerciseSessionRecord.EXERCISE_TYPE_SOCCER
        "basketball"  -> ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL
        "tennis"      -> ExerciseSessionRecord.EXERCISE_TYPE_TENNIS
        "strength"    -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
        "elliptical"  -> ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL
        "climbing"    -> ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING
        "wrestling", "martial_arts"
                      -> ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS
        "boxing"      -> ExerciseSessionRecord.EXERCISE_TYPE_BOXING
        "calisthenics" -> ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS
        "rowing"      -> ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE
        "stairs"      -> ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING
        else          -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
    }
}
