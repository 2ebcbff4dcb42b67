package com.braretix.coachsante.data

import android.util.Log
import com.braretix.coachsante.alarm.Epoch
import com.braretix.coachsante.alarm.PhoneNightFill
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.DayMetricsEntity
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.db.NightLogEntity
import com.braretix.coachsante.data.demo.DemoData
import com.braretix.coachsante.data.healthconnect.HcType
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.healthconnect.HealthReader
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.data.samsung.SamsungStatus
import com.braretix.coachsante.scoring.AppClock
import com.braretix.coachsante.scoring.BodyComposition
import com.braretix.coachsante.scoring.DayAggregator
import com.braretix.coachsante.scoring.DayClock
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.PhysioRef
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.RestingEstimate
import com.braretix.coachsante.scoring.ScoreEngine
import com.braretix.coachsante.scoring.SourceKind
import com.braretix.coachsante.scoring.SourcePriority
import com.braretix.coachsante.scoring.SourceSelector
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.scoring.TimedValue
import com.braretix.coachsante.scoring.ZoneRun
import com.braretix.coachsante.scoring.sortedByTime
import com.braretix.coachsante.strength.ProgramSchedule
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class HealthRepository(
    private val hc: HealthConnectManager,
    private val db: AppDatabase,
    private val settings: SettingsStore,
    private val demo: Boolean,
    // null = fuseau du téléphone.
    private val fixedZone: java.time.ZoneId? = null,
    /** Lecteur Samsung Health optionnel. */
    private val samsung: com.braretix.coachsante.data.samsung.SamsungHealthReader? = null,
) {
    /**
     * Extra fields in stored JSON are ignored when decoding, and values equal to their defaults
     * are left out when encoding. Stored epoch JSON with values that cannot fill a field is tolerated.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; coerceInputValues = true }
    private val mutex = Mutex()

    private val engine = ScoreEngine()
    private val _state = MutableStateFlow(
        HealthState(demo = demo),
    )
    val state: StateFlow<HealthState> = _state.asStateFlow()

    val status: StatusStore = StatusStore(db)

    /** Appelé quand une zone est en attente. */
    var onZonePending: ((PendingZone) -> Unit)? = null

    /** Appelé en fin de refresh. */
    private var onRefreshed: (() -> Unit)? = null

    /** Stockage des déplacements. */
    val travel: TravelStore = TravelStore(db)

    /**
     * Resolved on every read, so a change of the phone's time zone is seen when no fixed zone is
     * set.
     */
    private val zone: ZoneId
        get() = fixedZone ?: ZoneId.systemDefault()

    /** Fusion Apple→HC, surchargeable. */
    // No-op par défaut = le score n'est PAS modifié.
    @Volatile
    private var appleMerge: (RawData, Long, Long) -> RawData = { r, _, _ -> r }

    fun setAppleMerge(f: (RawData, Long, Long) -> RawData) { appleMerge = f }

    fun setOnRefreshed(f: () -> Unit) { onRefreshed = f }

    @Volatile
    private var baseDays: List<DayMetrics> = emptyList()

    // ---------------- Réglages ----------------

    suspend fun sourcePriority(): SourcePriority = withContext(Dispatchers.IO) {
        // This literal must stay equal to KEY_PRIORITY, which setSourcePriority writes.
        val raw = db.kv().get("source_priority") ?: return@withContext SourcePriority()
        // Any decode failure falls back to the default priority, and names that match no
        // SourceKind entry are dropped, not kept as errors.
        runCatching {
            val m: Map<String, List<String>> = json.decodeFromString(raw)
            SourcePriority(m.mapValues { (_, v) ->
                v.mapNotNull { n -> SourceKind.entries.firstOrNull { it.name == n } }
            })
        }.getOrElse { SourcePriority() }
    }

    suspend fun setSourcePriority(p: SourcePriority) {
        db.kv().put(KvEntity(KEY_PRIORITY, json.encodeToString(
            p.byType.mapValues { (_, v) -> v.map { it.name } },
        )))
        // The new priority is stored before the full refresh starts.
        refresh(full = true)
    }

    /**
     * A missing or unreadable value gives an empty list.
     */
    private suspend fun zoneRuns(): List<ZoneRun> =
        db.kv().get(KEY_ZONE_RUNS)
            ?.let { runCatching { json.decodeFromString(ListSerializer(ZoneRun.serializer()), it) }.getOrNull() }
            ?: emptyList()

    private suspend fun saveZoneRuns(r: List<ZoneRun>) {
        db.kv().put(KvEntity(KEY_ZONE_RUNS, json.encodeToString(ListSerializer(ZoneRun.serializer()), r)))
    }

    /**
     * A missing or non-integer value gives 90.
     */
    suspend fun mergeGapMin(): Int =
        db.kv().get(KEY_MERGE_GAP)?.toIntOrNull() ?: 90

    /** Enregistre l'écart de fusion (en minutes) puis relance un rafraîchissement complet. */
    suspend fun setMergeGapMin(v: Int) {
        // Stored as decimal text, e.g. 15 becomes "15".
        db.kv().put(KvEntity(KEY_MERGE_GAP, v.toString()))
        refresh(full = true)
    }

    /**
     * Affiche instantanément les données persistées (aucune requête Health
     * Connect). Les entrées illisibles sont ignorées.
     */
    suspend fun loadCache(): Unit = withContext(Dispatchers.IO) {
        val metrics = db.days().all().mapNotNull {
            runCatching { json.decodeFromString(DayMetrics.serializer(), it.json) }.getOrNull()
        }
        // An empty or fully unreadable cache leaves the current state untouched.
        if (metrics.isNotEmpty()) publish(metrics, false)
    }

    /**
     * Rafraîchit l'état sous verrou, hors du thread principal. [full] est transmis
     * à doRefresh. En cas d'échec, l'erreur est exposée dans l'état.
     */
    suspend fun refresh(full: Boolean = false): Any = mutex.withLock {
        withContext(Dispatchers.IO) {
            _state.update { it.copy(refreshing = true, error = null) }
            try {
                val t0 = System.currentTimeMillis()
                doRefresh(full)
                // Runs while the mutex is still held, and Mutex is not reentrant, so this callback
                // must not wait on refresh().
                onRefreshed?.invoke()
                Log.i(
                    "CoachSante",
                    "Rafraîchissement ${if (demo) "démo" else "HC"} en " +
                        "${System.currentTimeMillis() - t0} ms",
                )
            } catch (e: Exception) {
                // Coroutine cancellation must propagate rather than be shown as a refresh error,
                // so it is rethrown before the generic handling.
                if (e is CancellationException) throw e
                Log.w("CoachSante", "Rafraîchissement échoué", e)
                _state.update { it.copy(loading = false, refreshing = false, error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /**
     * Relit les données (démo, ou Health Connect + fusions externes), recalcule les jours et les
     * publie. Incrémental : seuls les [RECENT] derniers jours sont relus et recalculés, les autres
     * viennent du cache ; [full], un cache vide ou une version de calcul changée relisent [DAYS] jours.
     */
    private suspend fun doRefresh(full: Boolean) {
        val now = System.currentTimeMillis()
        val cached = cachedDays()
        val upToDate = db.kv().get(KEY_VERSION)?.toIntOrNull() == METRICS_VERSION
        val today = _state.value.clock.localDate(now)
        val span = if (full || !upToDate || cached.isEmpty()) DAYS else RECENT
        val firstDay = today.minusDays(span - 1L)
        // One more day before the window so the first night is read whole.
        val from = firstDay.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val read = if (demo) DemoData.generate(firstDay.minusDays(1), today, zone, now).sortedByTime() else rawWindow(from, now)
        if (read == null) {
            // Health Connect indisponible : le cache reste affiché.
            _state.update { it.copy(hcAvailable = false) }
            publish(cached, loading = false)
            return
        }
        val noPermission = !demo && hc.readableTypes().isEmpty()
        // Mesures Samsung Health (apnée, scores…), quand l'accès est donné.
        val raw = samsung?.takeIf { it.state.value.status == SamsungStatus.AUTHORIZED }
            ?.let { s -> runCatching { s.read(Instant.ofEpochMilli(from), Instant.ofEpochMilli(now), zone) }.getOrNull() }
            ?.let { read.copy(extras = read.extras + it.extras) } ?: read

        // Fuseaux vus dans les données : horloge des jours, et question de voyage si besoin.
        val runs = DayClock.mergeRuns(zoneRuns(), DayClock.runs(raw.zoneMarks), from)
        saveZoneRuns(runs)
        val trips = travel.get()
        val clock = DayClock.fromRuns(zone, runs, trips.forceHomeRanges, declared = trips.declaredSegments)
        raw.zoneMarks.maxByOrNull { it.time }?.let { m ->
            travel.onDataOffset(m.offsetSec / 60, m.time, now)?.let { p -> onZonePending?.invoke(p) }
        }

        val ref = physioRef(raw, cached)
        val gap = mergeGapMin()
        val fresh = (0 until span).map { firstDay.plusDays(it.toLong()) }.map { d ->
            val m = DayAggregator.aggregate(d, raw, zone, ref, gap, presorted = true, clock = clock)
            phoneFill(m, db.nights().get(m.date), raw.hr)
        }.filter { it.hasAnyData }
        db.days().upsert(fresh.map { DayMetricsEntity(it.date, json.encodeToString(DayMetrics.serializer(), it), now) })
        db.kv().put(KvEntity(KEY_VERSION, METRICS_VERSION.toString()))

        val oldest = today.minusDays(DAYS - 1L)
        val days = (cached.filter { it.localDate >= oldest && it.localDate < firstDay } + fresh).sortedBy { it.date }
        _state.update { it.copy(hcAvailable = !demo, hrMaxDefault = settings.current().profile.hrMax == null) }
        publish(days, loading = false, ref = ref, noPermission = noPermission,
            lastSleepEnd = raw.sleeps.maxOfOrNull { it.end }, clock = clock)
        refreshBody()
    }

    /** Jours en cache (table day_metrics), les entrées illisibles écartées. */
    private suspend fun cachedDays(): List<DayMetrics> = db.days().all().mapNotNull {
        runCatching { json.decodeFromString(DayMetrics.serializer(), it.json) }.getOrNull()
    }

    suspend fun refreshBody() {
        if (demo) return
        // Only an exception escaping readLongTerm keeps the previous long-term data; its own empty
        // LongTerm results replace it.
        val lt = runCatching { readLongTerm() }.getOrNull() ?: return
        _state.update { it.copy(longTerm = lt) }
    }

    private suspend fun readLongTerm(): LongTerm {
        val client = hc.clientOrNull() ?: return LongTerm()
        val want = hc.readableTypes()
            .filter { it in setOf(HcType.VO2_MAX, HcType.WEIGHT, HcType.BODY_FAT, HcType.LEAN_BODY_MASS, HcType.HEIGHT) }
            .toSet()
        // With no client, no readable body types, or a failed read, an empty LongTerm is returned.
        if (want.isEmpty()) return LongTerm()
        val now = Instant.now()
        // Two years of history
        val raw = runCatching {
            HealthReader(client, want).read(now.minus(Duration.ofDays(730)), now)
        }.getOrNull() ?: return LongTerm()
        val sel = SourceSelector.apply(raw, sourcePriority(), zone)

        // Time-sorted (time, value) points
        fun l(v: List<TimedValue>): List<Pair<Long, Double>> =
            v.sortedBy { it.time }.map { it.time to it.value }

        return longTerm(
            l(sel.vo2max), l(sel.weight), l(sel.bodyFat), l(sel.leanMass),
            last(sel.weight), last(sel.height),
        )
    }

    private fun longTerm(
        vo2: List<Pair<Long, Double>>,
        weight: List<Pair<Long, Double>>,
        fat: List<Pair<Long, Double>>,
        lean: List<Pair<Long, Double>>,
        lastWeight: Measure?,
        lastHeight: Measure?,
    ): LongTerm {
        val l = BodyComposition.leanMass(weight, fat, lean, zone)
        // Lean mass comes from BodyComposition, not the raw lean list.
        return LongTerm(vo2, weight, fat, l.points, l.derived, lastWeight, lastHeight)
    }

    // Completes the night's sleep summary with the epochs recorded by the phone, if any.
    private fun phoneFill(m: DayMetrics, log: NightLogEntity?, hr: List<HrSample>): DayMetrics {
        val sl = m.sleep ?: return m
        // Epoch JSON that is absent or shorter than 10 characters leaves the metrics unchanged.
        if (log != null && log.epochsJson.length >= 10) {
            val epochs = runCatching {
                json.decodeFromString(ListSerializer(Epoch.serializer()), log.epochsJson)
            }.getOrNull() ?: return m
            // A null from complete keeps the original sleep summary.
            return PhoneNightFill.complete(sl, epochs, hr, log.alarmAtMs)?.let { m.copy(sleep = it) } ?: m
        }
        return m
    }

    private fun last(v: List<TimedValue>): Measure? {
        // Latest reading wins; an empty list gives null.
        val b = v.maxByOrNull { it.time } ?: return null
        return Measure(b.time, b.value, b.origin)
    }

    private suspend fun physioRef(raw: RawData, cached: List<DayMetrics>): PhysioRef {
        val p = settings.current().profile

        // FC de repos : médiane des 30 dernières valeurs réelles HC/cache, 60 par défaut.
        val rhrHist = raw.restingHr.map { it.value } + cached.mapNotNull { it.restingHr }
        // Cached values are appended after raw ones, so the last 30 favour the cache when both are
        // present.
        val rhrSorted = rhrHist.takeLast(30).sorted()
        // For an even count this picks the upper middle: [55, 58, 60, 62] gives index 2, so 60.
        val restingHr = if (rhrSorted.isEmpty()) 60.0 else rhrSorted[rhrSorted.size / 2]
        val hrMax = p.hrMax?.toDouble() ?: DEFAULT_HR_MAX
        // Precedence is manual weight, then the latest raw sample, then the long-term last weight.
        // It may still be null.
        val weight = p.weightKgManual
            ?: raw.weight.maxByOrNull { it.time }?.value
            ?: _state.value.longTerm.lastWeight?.value
        // ⚡ zones perso : une config invalide est ignorée (null).
        val hrZones = p.hrZonesBpm?.takeIf { Profile.validZones(it) }
        return PhysioRef(restingHr, hrMax, weight, hrZones)
    }

    /**
     * ⚽ Lecture BRUTE d'une fenêtre épochale `[from, to]` SANS scoring ni publication d'état :
     * RawData trié ou null (démo / HC indispo). Fusion externe (appleMerge), séances masquées
     * (hiddenWorkouts) retirées, puis consolidation par SourceSelector.
     */
    suspend fun rawWindow(from: Long, to: Long): RawData? = withContext(Dispatchers.IO) {
        // Demo mode returns null before Health Connect is touched.
        if (demo) return@withContext null
        val client = hc.clientOrNull() ?: return@withContext null
        val granted = hc.readableTypes()
        val raw = HealthReader(client, granted).read(
            Instant.ofEpochMilli(from), Instant.ofEpochMilli(to),
        ).let { appleMerge(it, from, to) }
        val hidden = com.braretix.coachsante.data.HealthCorrections.hiddenWorkouts(db)
        // The copy is skipped when nothing is hidden.
        val filtered = if (hidden.isEmpty()) raw else raw.copy(workouts = raw.workouts.filter { w -> w.id !in hidden })
        // Consolidation « best source » selon la priorité des sources, puis tri chronologique.
        com.braretix.coachsante.scoring.SourceSelector.apply(
            filtered, sourcePriority(), zone, _state.value.clock).sortedByTime()
    }

    /** Re-score les bases en cache avec settings + clock courants. Instantané. */
    suspend fun rescore() {
        // The mutex lets only one rescore read the base and publish at a time.
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // If no base days are cached yet, the last published days are re-scored instead.
                val base = baseDays.let { if (it.isEmpty()) _state.value.days else it }
                val clock = _state.value.clock
                publish(base, loading = false, clock = clock)
            }
        }
    }

    private suspend fun publish(
        days: List<DayMetrics>,
        loading: Boolean,
        ref: PhysioRef? = null,
        noPermission: Boolean = false,
        lastSleepEnd: Long? = null,
        clock: DayClock = _state.value.clock,
    ) {
        // Keeps the uncorrected days, while the published state holds the corrected ones.
        baseDays = days
        val overlays = HealthCorrections.all(db)
        val visible = HealthCorrections.apply(days, overlays)
        val visibleSleep = HealthCorrections.sleeps(db)
        // Order matters: day corrections come first, then sleep overrides, and resting estimates
        // are filled last so they are computed from the corrected values.
        val next = RestingEstimate.fill(HealthCorrections.applySleep(visible, visibleSleep))
        val sleepNeed = settings.current().profile.sleepNeedMinutes
        val periods = status.all()
        val travelState = travel.get()
        val scores = engine.computeAll(
            next,
            sleepNeed,
            { d -> StatusTimeline.forDay(periods, d, clock)?.kind ?: StatusKind.ACTIVE },
            { d -> travelState.jetLagHint(d) },
            { d -> ProgramSchedule.restDay(d) },
        )
        AppClock.clock = clock
        // Latest known sleep end, from the caller or from the days themselves; null when none is known.
        val lastEnd = (lastSleepEnd ?: 0L).coerceAtLeast(next.mapNotNull { it.sleep }.maxOfOrNull { it.end } ?: 0L)
            .takeIf { it > 0L }
        LogicalDay.lastSleepEnd = lastEnd
        // Retry until compareAndSet succeeds, rebuilding from the latest state each time, so a
        // concurrent writer's change to fields not listed here is kept rather than overwritten.
        do {
            val cur = _state.value
            val updated = cur.copy(
                loading = loading,
                refreshing = false,
                days = next,
                scores = scores,
                ref = ref ?: cur.ref,
                lastSleepEnd = lastEnd,
                updatedAt = System.currentTimeMillis(),
                noPermission = noPermission,
                clock = clock,
                statusPeriods = periods,
            )
        } while (!_state.compareAndSet(cur, updated))
    }

    suspend fun clearCache() {
        db.days().clear()
        baseDays = emptyList()
        // Replaces the whole state, so days, scores and flags fall back to their HealthState
        // defaults.
        _state.value = HealthState(demo = demo)
    }

    companion object {
        const val KEY_PRIORITY = "source_priority"
        const val KEY_ZONE_RUNS = "zone_runs"
        const val KEY_MERGE_GAP = "merge_gap_min"
        /** Clé de la version de la logique de calcul des métriques. */
        const val KEY_VERSION = "metrics_version"
        const val METRICS_VERSION = 17
        const val DAYS = 120
        /** Jours relus à chaque rafraîchissement incrémental. */
        const val RECENT = 3
        // HRmax par défaut.
        const val DEFAULT_HR_MAX = 190.0
    }
}
