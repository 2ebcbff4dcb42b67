package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.scoring.AppClock
import com.braretix.coachsante.scoring.DayClock
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.PhysioRef
import com.braretix.coachsante.scoring.RestingEstimate
import com.braretix.coachsante.scoring.ScoreEngine
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.ProgramSchedule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HealthRepository(
    private val db: AppDatabase,
    private val settings: SettingsStore,
    private val demo: Boolean,
    private val engine: ScoreEngine = ScoreEngine(BaselineConfig.default),
) {
    private val _state = MutableStateFlow(HealthState(loading = false, demo = demo))
    val state: StateFlow<HealthState> = _state

    private val status = StatusStore(db)
    private val travel = TravelStore(db)

    @Volatile private var baseDays: List<DayMetrics> = emptyList()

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
        AppClock.setClock(clock)
        // Latest known sleep end, from the caller or from the days themselves; null when none is known.
        val lastEnd = (lastSleepEnd ?: 0L).coerceAtLeast(next.mapNotNull { it.sleep }.maxOfOrNull { it.end } ?: 0L)
            .takeIf { it > 0L }
        LogicalDay.setLastSleepEnd(lastEnd)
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
                loaded = true,
                noPermission = noPermission,
                clock = clock,
                periods = periods,
            )
        } while (!_state.compareAndSet(cur, updated))
    }

    suspend fun clearCache() {
        db.days().clear()
        // Replaces the whole state, so days, scores and flags fall back to their HealthState
        // defaults.
        _state.value = HealthState(demo = demo)
    }

    companion object
}
