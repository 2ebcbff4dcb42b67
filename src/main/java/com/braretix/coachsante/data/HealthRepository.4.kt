package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.healthconnect.HealthReader
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.PhysioRef
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.SourceSelector
import com.braretix.coachsante.scoring.sortedByTime
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class HealthRepository(
    private val hc: HealthConnectManager,
    private val db: AppDatabase,
    private val settings: SettingsStore,
    private val demo: Boolean,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(HealthState())

    @Volatile private var baseDays: List<DayMetrics> = emptyList()

    companion object

    private suspend fun physioRef(raw: RawData, cached: List<DayMetrics>): PhysioRef {
        val p = settings.current().profile

        // FC de repos : médiane des 30 dernières valeurs réelles HC/cache, 60 par défaut.
        val rhrHist = raw.restingHr.map { it.value } + cached.mapNotNull { it.restingHr }
        // Cached values are appended after raw ones, so the last 30 favour the cache when both are
        // present.
        val rhrSorted = rhrHist.takeLast(30).sorted()
        // For an even count this picks the upper middle: [55, 58, 60, 62] gives index 2, so 60.
        val restingHr = if (rhrSorted.isEmpty()) 60.0 else rhrSorted[rhrSorted.size / 2]
        val hrMax = p.hrMax?.toDouble() ?: 190.0
        // Precedence is manual weight, then the latest raw sample, then the long-term last weight.
        // It may still be null.
        val weight = p.weightKgManual
            ?: raw.weight.maxByOrNull { it.time }?.value
            ?: _state.value.longTerm.lastWeight?.value
        // ⚡ zones perso : une config invalide est ignorée (null).
        val hrZones = p.hrZonesBpm?.takeIf { Profile.validZones(it) }
        return PhysioRef(restingHr, hrMax, weight, hrZones)
    }

    // Hook de fusion de sources externes dans les RawData HC avant scoring.
    // No-op par défaut = le score n'est PAS modifié.
    @Volatile var appleMerge: (RawData, Long, Long) -> RawData = { r, _, _ -> r }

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
        sortedByTime(com.braretix.coachsante.scoring.SourceSelector.apply(
            filtered, sourcePriority(), zone, _state.value.clock))
    }

    /** Re-score les bases en cache avec settings + clock courants. Instantané. */
    suspend fun rescore() {
        // The mutex lets only one rescore read the base and publish at a time.
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // If no base days are cached yet, the last published days are re-scored instead.
                val base = baseDays.let { if (it.isEmpty()) _state.value.days else it }
                val clock = _state.value.clock
                publish(base, usedDemo = false, clock = clock)
            }
        }
    }
}
