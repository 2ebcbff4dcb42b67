/*
 * Checks TodayCoach's pure decision functions on hand-built routines, sleep summaries and
 * readiness values, with no Android runtime. planned filters routines by weekday, by skip keys and
 * by sessions already finished that day. readinessDue and shouldOfferNewNight decide whether the
 * morning popups show. decisions gathers the overrides dated on the given day. Each test builds
 * its own inputs, so the tests do not depend on their order.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.DayOverride
import com.braretix.coachsante.strength.PlannedSet
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineExercise
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.WorkoutSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

/** The day's plan and the morning decisions behind the home popups (H8). */
class TodayCoachTest {
    /**
     * A Monday: legs, with days {1}, is planned on it and arms, with {2}, is not, as the first
     * test asserts.
     */
    private val monday = LocalDate.of(2026, 3, 9)
    /**
     * One set of 5 reps at 100; the first test expects this exercise's name in the plan's heavy
     * list.
     */
    private val squat = RoutineExercise(exerciseId = "squat", name = "Squat", sets = listOf(PlannedSet(reps = 5, weight = 100.0)))
    private val legs = Routine(id = "legs", name = "Jambes", exercises = listOf(squat), days = setOf(1))
    private val arms = Routine(id = "arms", name = "Bras", days = setOf(2))

    /**
     * A night ending at end and lasting min minutes, all of it asleep and without stages; for
     * example min = 300 puts start and onset 18 000 000 ms before end.
     */
    private fun sleep(end: Long, min: Int) = SleepSummary(
        start = end - min * 60_000L, end = end, onset = end - min * 60_000L, wake = end,
        inBedMin = min, asleepMin = min, awakeMin = 0, remMin = null, deepMin = null, lightMin = null,
        latencyMin = 0, hasStages = false,
    )

    @Test fun planKeepsTodaysRoutinesButNotSkippedOrDoneOnes() {
        val plan = TodayCoach.planned(listOf(legs, arms), emptyList(), monday)
        assertEquals(listOf("Jambes"), plan.map { it.name })
        assertEquals(PlannedToday.Kind.STRENGTH, plan.single().kind)
        assertEquals(listOf("Squat"), plan.single().heavy)

        // The skip key for legs on this day is enough to drop it from the plan.
        val skipped = setOf(SkippedSessions.key("legs", monday))
        assertTrue(TodayCoach.planned(listOf(legs), emptyList(), monday, skipped).isEmpty())

        // 18:00 on that day in the system zone, so the session, which ends one hour later, lies
        // wholly inside the day and marks legs as done.
        val at = monday.atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val done = WorkoutSession(routineId = "legs", startedAt = at, endedAt = at + 3_600_000)
        assertTrue(TodayCoach.planned(listOf(legs), listOf(done), monday).isEmpty())
    }

    @Test fun morningQuestionOnlyWhenDueAndNotExcused() {
        // Only the first call returns true: false first argument, CAREFUL level, no status and a
        // recorded night. Each following call changes exactly one of these, and each makes it
        // false.
        val careful = Readiness(ReadinessLevel.CAREFUL, 80, emptyList(), emptyList(), emptyList())
        val go = careful.copy(level = ReadinessLevel.GO)
        assertTrue(TodayCoach.readinessDue(false, careful, null, hasLastNightSleep = true))
        assertFalse(TodayCoach.readinessDue(true, careful, null, true))
        assertFalse(TodayCoach.readinessDue(false, go, null, true))
        assertFalse(TodayCoach.readinessDue(false, careful, StatusKind.SICK, true))
        assertFalse(TodayCoach.readinessDue(false, careful, null, hasLastNightSleep = false))
    }

    @Test fun newNightOfferedOnlyWhenTheDecidedDayRestsOnAnotherNight() {
        // The two nights end one hour apart and last 300 and 360 minutes, so their signatures
        // differ. An offer needs a stored signature, a decided day and a night other than the
        // stored one.
        val first = sleep(1_000_000_000L, 300)
        val later = sleep(1_000_000_000L + 3_600_000, 360)
        val stored = TodayCoach.nightSig(first)
        assertTrue(TodayCoach.shouldOfferNewNight(stored, decided = true, sleep = later))
        assertFalse(TodayCoach.shouldOfferNewNight(stored, decided = true, sleep = first))
        assertFalse(TodayCoach.shouldOfferNewNight(stored, decided = false, sleep = later))
        assertFalse(TodayCoach.shouldOfferNewNight(null, decided = true, sleep = later))
    }

    @Test fun decisionsListTodaysAdjustedRoutines() {
        // Only o is dated on this day; old, one day earlier, must not appear in adjusted.
        val o = DayOverride(routineId = "legs", date = monday.toString(), exercises = emptyList())
        val old = o.copy(date = monday.minusDays(1).toString())
        val d = TodayCoach.decisions(monday, stayed = true, routines = listOf(legs), overrides = listOf(o, old))
        assertEquals(listOf("Jambes"), d.adjusted)
        assertTrue(d.stayed && d.any)
        // no score yet: the plan stands as it is
        assertEquals(ReadinessLevel.GO, TodayCoach.readiness(HealthState(), monday, TodayCoach.planned(listOf(legs), emptyList(), monday)).level)
    }
}
