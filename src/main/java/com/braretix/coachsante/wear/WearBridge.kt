package com.braretix.coachsante.wear

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.link.WatchSummary
import com.braretix.coachsante.strength.StrengthRepository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Publishes the phone's health, strength and alarm state to the watch. The summary is rebuilt
 * from the existing flows whenever one of them changes.
 */
object WearBridge {

    /** Latest watch summary; a change triggers a republish. */
    private val summary = MutableStateFlow(WatchSummary())

    /** Bumped to force a republish. */
    private val bump = MutableStateFlow(0)

    private fun build(): WatchSummary {
        val repo = LocalStrengthRepository.current
        val today = LocalDate.now()
        // Completed entries are sorted so the same set always gives the same order.
        return WatchSummary(
            hrBpm = 0,
            hrvMs = 0,
            steps = 0,
            sleepMin = 0,
            kcal = 0,
            readiness = 0,
            stress = 0,
            workoutActive = false,
            routineTitle = null,
            nextExercise = null,
            // Today's routines come first.
            routines = nativeProgram.sortedByDescending { it.today },
            todayKey = repo.todayKey(),
            today = today.toString(),
            completedToday = repo.completedOn(today).toList().sorted(),
        )
    }

    suspend fun publish(container: AppContainer) {
        client.publish(build())
        client.sendStream(container.health.bpm.value)
    }

    fun handle(scope: CoroutineScope, container: AppContainer, repo: StrengthRepository) {
        scope.launch {
            // A failure in linking is caught here so it never reaches the scope. A day with no
            // health record is linked against an empty list.
            runCatching {
                // Links strength sessions against the workouts recorded for each day.
                repo.autoLink { day: LocalDate ->
                    container.health.state.value.day(day)?.workouts ?: emptyList()
                }
            }
        }
    }

    fun start(scope: CoroutineScope, container: AppContainer, strength: StrengthRepository) {
        scope.launch {
            // The typed combine takes at most five flows, so the alarm, night and trigger flows
            // are grouped here and fed below as one source.
            val collectors = combine(
                container.space.alarms.observeNextRing(),
                container.space.alarms.observeCalendarWake(),
                NightService.state,
                summary,
                bump,
            ) { nextRing, nextCalendar, night, watchSummary, _ -> listOf(nextRing, nextCalendar, night, watchSummary) }
            // Nothing publishes until every source has emitted once, and the 250 ms debounce folds
            // a burst of changes into a single publish. A failed publish is caught so the
            // collection keeps running.
            combine(
                container.health.state,
                strength.active,
                strength.observeRoutines(),
                container.space.alarms.observe(),
                collectors,
            ) { _, _, _, _, _ -> }
                .debounce(250L)
                .collect { runCatching { publish(container) } }
        }
    }
}
