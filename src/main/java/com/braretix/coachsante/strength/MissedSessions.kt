package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Flags workouts that were planned but not done on days without an excuse status.
 * Pure (injected providers) so the matching logic does not depend on the device.
 */
object MissedSessions {

    data class Missed(val date: LocalDate, val routine: String, val kind: RoutineKind, val cancelled: Boolean = false)

    data class Summary(val planned: Int, val missed: List<Missed>)

    fun excused(st: StatusKind?) =
        st == StatusKind.PAUSED || st == StatusKind.SICK || st == StatusKind.INJURED

    /** A routine is done if a session was logged for it, or a fitting watch workout of at least 15 minutes exists. */
    fun done(r: Routine, sessions: List<WorkoutSession>, watch: List<WorkoutSummary>): Boolean {
        if (sessions.any { it.routineId == r.id }) return true
        return when (r.kind) {
            RoutineKind.STRENGTH -> sessions.any { it.routineId == null } ||
                watch.any { it.category == WorkoutCategory.STRENGTH && it.minutes >= 15 }
            else -> watch.any { it.minutes >= 15 && it.category != WorkoutCategory.STRENGTH }
        }
    }

    /** Start of the missed-session scope for [r]: the program start date, else the routine's creation date,
     *  else the earlier of its first logged session and [fallback]. Days before this aren't "missed".
     *  [zone] converts the session's epoch-millis to a calendar day. */
    fun since(r: Routine, history: List<WorkoutSession>, fallback: LocalDate,
              zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        ProgramSchedule.programStart(r.programId)
            ?: r.createdOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: listOfNotNull(
                history.filter { it.routineId == r.id }.minOfOrNull { it.startedAt }
                    ?.let { java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate() },
                fallback,
            ).min()

    fun compute(
        routines: List<Routine>,
        history: List<WorkoutSession>,
        workouts: (LocalDate) -> List<WorkoutSummary>,
        status: (LocalDate) -> StatusKind?,
        from: LocalDate,
        to: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
        skipped: Set<String> = emptySet(),
        since: (Routine) -> LocalDate? = { null },
    ): Summary {
        val sessions = history.filter { it.exercises.isNotEmpty() || it.routineId != null }
        // Bucket logged sessions by their calendar date in [zone].
        val byDate = sessions.groupBy {
            java.time.Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate()
        }
        val starts = routines.associate { it.id to since(it) }
        var planned = 0
        val missed = mutableListOf<Missed>()
        var d = from
        while (!d.isAfter(to)) {
            if (!excused(status(d))) {
                val daySessions = byDate[d].orEmpty()
                val dayWorkouts = workouts(d)
                // Routines whose start date is after this day aren't counted.
                for (r in routines.filter { it.plannedOn(d) && starts[it.id]?.isAfter(d) != true }) {
                    planned++
                    if (!done(r, daySessions, dayWorkouts)) {
                        missed += Missed(d, r.name, r.kind, skipped.contains(SkippedSessions.key(r.id, d)))
                    }
                }
            }
            d = d.plusDays(1)
        }
        return Summary(planned, missed)
    }

    fun dayLabel(d: LocalDate) = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRENCH) + " " + d.dayOfMonth
}
