package com.braretix.coachsante.strength

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A live session from a routine: sets are started and finished, rests follow, and the finish closes it. */
class SessionEngineTest {
    private val routine = Routine(
        id = "r1", name = "Haut du corps",
        exercises = listOf(RoutineExercise("bench-press", "Développé couché", sets = List(2) { PlannedSet(reps = 8, weight = 60.0) })),
    )

    @Test fun setsRunOneAtATimeThenRestAndTheFinishRecordsAMaxSet() {
        var s = SessionEngine.fromRoutine(routine, now = 0L, defaultRestSec = 90, defaultAutoRest = true)
        assertEquals("Haut du corps", s.name)
        val (_, first) = SessionEngine.next(s)!!
        s = SessionEngine.startSet(s, first.uid, 1_000L)
        assertEquals(first.uid, s.running!!.second.uid)
        s = SessionEngine.finishSet(s, first.uid, reps = 8, weight = 60.0, rir = 2, now = 40_000L)
        assertNull(s.running)
        assertEquals(1, s.doneSets)
        // Auto-rest starts after the set, for the exercise's planned rest.
        assertNotNull(s.rest)
        assertEquals(40_000L + 90_000L, s.rest!!.endsAt())
        // The second set, marked as a max test, makes the finished session a max test.
        val second = SessionEngine.next(s)!!.second
        s = SessionEngine.editSet(s, second.uid) { it.copy(type = SetType.MAX) }
        s = SessionEngine.finishSet(s, second.uid, reps = 3, weight = 80.0, rir = 0, now = 200_000L)
        val done = SessionEngine.finish(s, 260_000L)
        assertEquals(SessionStatus.FINISHED, done.status)
        assertEquals(260_000L, done.endedAt)
        assertTrue(done.maxTest)
        assertNull(done.rest)
    }

    @Test fun loggingASetDuringARestEndsThatRest() {
        var s = SessionEngine.fromRoutine(routine, now = 0L, defaultRestSec = 90, defaultAutoRest = true)
        val first = SessionEngine.next(s)!!.second
        s = SessionEngine.finishSet(s, first.uid, reps = 8, weight = 60.0, rir = 2, now = 40_000L)
        // The second set is logged straight away, 60 s into the rest.
        val second = SessionEngine.next(s)!!.second
        s = SessionEngine.finishSet(s, second.uid, reps = 8, weight = 60.0, rir = 2, now = 100_000L)
        assertEquals(100_000L, s.exercises.single().sets.single { it.uid == first.uid }.restEndedAt)
    }
}
