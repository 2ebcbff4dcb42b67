package com.braretix.coachsante.strength

import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Observable flag for an interrupted session, plus helpers to close and summarise it. */
object SessionRecovery {
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending

    fun markInterrupted() { _pending.value = true }
    fun resolved() { _pending.value = false }

    /** Dernière activité connue (starts, repos/effort, fins de série) — jamais [Instant.now()]. */
    fun lastActivity(s: WorkoutSession): Long = buildList {
        // startedAt is always added, so the list is never empty and max() cannot throw.
        add(s.startedAt)
        s.warmupEndedAt?.let { add(it) }
        s.pausedAt?.let { add(it) }
        for ((_, set) in s.allSets) {
            set.endedAt?.let { add(it) }
            set.startedAt?.let { add(it) }
            set.restStartedAt?.let { add(it) }
            set.restEndedAt?.let { add(it) }
        }
        s.rest?.let { r ->
            add(r.startedAt)
            r.endsAt()?.let { add(it) }
        }
    }.max()

    /** Termine la session à sa dernière activité, pause refermée et repos gelé. */
    fun saveAsIs(s: WorkoutSession, now: Long): WorkoutSession {
        // Clamped to now and never before the start: last activity 5000, now 4000, start 1000
        // gives 4000.
        val end = minOf(lastActivity(s), now).coerceAtLeast(s.startedAt)
        var x = s
        // Une pause en cours est refermée à la fin retenue : son temps s'ajoute au total des pauses.
        x.pausedAt?.let { x = x.copy(pausedAt = null, pausedTotalMs = x.pausedTotalMs + (end - it).coerceAtLeast(0)) }
        // Any rest is kept, frozen at the end; a null rest stays null.
        x = x.copy(rest = x.rest?.copy(pausedAt = end))
        return SessionEngine.finish(x, end)
    }

    fun summary(s: WorkoutSession, zone: ZoneId = ZoneId.systemDefault()): String {
        // Start time in the given zone, zero-padded: 9:05 prints "09:05".
        val t = Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalTime()
        return "commencée à %02d:%02d · %d/%d séries".format(t.hour, t.minute, s.doneSets, s.allSets.size)
    }
}
