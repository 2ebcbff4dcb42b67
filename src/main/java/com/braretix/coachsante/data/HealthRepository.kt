package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.ScoreEngine
import com.braretix.coachsante.scoring.SourceKind
import com.braretix.coachsante.scoring.SourcePriority
import com.braretix.coachsante.scoring.ZoneRun
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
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
     * are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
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
    var onRefreshed: (() -> Unit)? = null

    /** Stockage des déplacements. */
    val travel: TravelStore = TravelStore(db)

    /**
     * Resolved on every read, so a change of the phone's time zone is seen when no fixed zone is
     * set.
     */
    private val zone: ZoneId
        get() = fixedZone ?: ZoneId.systemDefault()

    /** Fusion Apple→HC, surchargeable. */
    @Volatile
    var appleMerge: (RawData, Long, Long) -> RawData = { r, _, _ -> r }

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

    companion object {
        const val KEY_PRIORITY = "source_priority"
        const val KEY_ZONE_RUNS = "zone_runs"
        const val KEY_MERGE_GAP = "merge_gap_min"
        /** Clé de la version de la logique de calcul des métriques. */
        const val KEY_VERSION = "metrics_version"
        const val METRICS_VERSION = 17
        const val DAYS = 120
        // HRmax par défaut.
        const val DEFAULT_HR_MAX = 190.0
    }
}
