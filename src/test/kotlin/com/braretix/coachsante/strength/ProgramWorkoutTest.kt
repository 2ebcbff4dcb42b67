package com.braretix.coachsante.strength

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A8: a program used for a period decides the day's sessions; A4: a watch workout read for the workout screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class ProgramWorkoutTest {
    private val c get() = (RuntimeEnvironment.getApplication() as CoachSanteApp).container

    @Before fun setUp() = ShadowHealthConnectClientCompanion.reset()
    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    /** Two programs started 60 days ago, each with a routine planned every day: "Jambes" (Force) and "Fractionné" (Course). */
    private suspend fun forceAndCourseEveryDay(store: ProgramStore, today: LocalDate): Pair<SportProgram, SportProgram> {
        val since = today.minusDays(60).toString()
        val force = store.save(SportProgram(name = "Force", startDate = since))
        val course = store.save(SportProgram(name = "Course", startDate = since))
        val week = (1..7).toSet()
        c.space.strength.saveRoutine(Routine(name = "Jambes", days = week, programId = force.id), 0)
        c.space.strength.saveRoutine(Routine(name = "Fractionné", days = week, programId = course.id), 1)
        return force to course
    }

    @Test fun aProgramUsedForAPeriodPlansItsSessionsOnlyInsideItUntilStopped() = runBlocking {
        val today = LocalDate.now()
        val store = ProgramStore(c.db)
        val (force, course) = forceAndCourseEveryDay(store, today)
        suspend fun planned(d: LocalDate) = c.space.strength.routines().filter { it.plannedOn(d) }.map { it.name }.sorted()

        store.useFor(course.id, today.minusDays(5), today.plusDays(5))
        // Inside the period only the used program is in force and plans its session.
        assertEquals(course.id, store.defaultFor(today)?.id)
        assertEquals(listOf(course.id), ProgramSchedule.inForceOn(today).map { it.id })
        assertEquals(listOf("Fractionné"), planned(today))
        // Outside it, both programs are back in force.
        assertEquals(listOf("Fractionné", "Jambes"), planned(today.plusDays(6)))
        assertEquals(listOf("Fractionné", "Jambes"), planned(today.minusDays(6)))
        assertEquals(force.id, store.defaultFor(today.plusDays(6))?.id)

        // Stopping the use today closes it yesterday: today is free again, the past stays as it was.
        store.stopUse(course.id, today)
        assertEquals(listOf("Fractionné", "Jambes"), planned(today))
        assertEquals(listOf("Fractionné"), planned(today.minusDays(3)))
        assertEquals(listOf(ProgramUse(course.id, today.minusDays(5).toString(), today.minusDays(1).toString())),
            store.plan().uses)
    }

    @Test fun twoProgramsInRotationWithoutAnAnchorAlternateWeekByWeek() = runBlocking {
        val today = LocalDate.now()
        val store = ProgramStore(c.db)
        val (force, course) = forceAndCourseEveryDay(store, today)
        store.savePlan(store.plan().copy(rotation = listOf(force.id, course.id)))
        suspend fun planned(d: LocalDate) = c.space.strength.routines().filter { it.plannedOn(d) }.map { it.name }.sorted()

        val thisWeek = planned(today)
        assertEquals(1, thisWeek.size)
        assertEquals(listOf("Fractionné", "Jambes") - thisWeek, planned(today.plusWeeks(1)))
        assertEquals(thisWeek, planned(today.plusWeeks(2)))
    }

    @Test fun aSessionOfOneRoutineLeavesTheOtherRoutinePlannedThatDayMissed() {
        val zone = ZoneId.systemDefault()
        val day = LocalDate.now(zone).minusDays(1)
        val week = (1..7).toSet()
        val legs = Routine(name = "Jambes", days = week)
        val arms = Routine(name = "Bras", days = week)
        val session = WorkoutSession(name = "Jambes", routineId = legs.id,
            startedAt = day.atTime(18, 0).atZone(zone).toInstant().toEpochMilli())
        val summary = MissedSessions.compute(listOf(legs, arms), listOf(session), { emptyList() }, { null }, day, day, zone)
        assertEquals(listOf("Bras"), summary.missed.map { it.routine })
    }

    @Test fun aWatchRunInHealthConnectShowsItsDurationSportAndHeartRate() = runBlocking {
        val (fake, start, end, off, meta) = watchRun(c)
        val id = fake.insertRecords(listOf(
            ExerciseSessionRecord(startTime = start, startZoneOffset = off, endTime = end, endZoneOffset = off,
                metadata = meta, exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
        )).recordIdsList.single()
        // One sample a minute: 140 bpm for the first 23 minutes, then 160.
        fake.insertRecords(listOf(HeartRateRecord(start, off, end.plusSeconds(60), off,
            (0..45).map { HeartRateRecord.Sample(start.plusSeconds(it * 60L), if (it < 23) 140L else 160L) }, meta)))

        c.health.refresh(full = true)
        val s = c.health.state.value
        assertNull(s.error)
        // What the workout/{id} screen shows (WorkoutDetailOrbe reads the workout from the health state).
        val w = s.days.flatMap { it.workouts }.single { it.id == id }
        assertEquals("Course extérieure", w.typeLabel) // HC running (56) is an outdoor run in the catalogue
        assertEquals(45, w.minutes)
        assertEquals(150.0, w.avgHr!!, 0.01)
        assertEquals(160.0, w.maxHr)
    }
}

/** A watch's run in the Health Connect fake, yesterday from 18:00 for 45 minutes: the fake, the times and the record metadata. */
internal data class WatchRun(val fake: FakeHealthConnectClient, val start: Instant, val end: Instant, val off: ZoneOffset, val meta: Metadata)

internal fun watchRun(c: AppContainer): WatchRun {
    val zone = ZoneId.systemDefault()
    val start = LocalDate.now(zone).minusDays(1).atTime(18, 0).atZone(zone).toInstant()
    return WatchRun(c.healthConnect.clientOrNull() as FakeHealthConnectClient, start, start.plusSeconds(45 * 60), zone.rules.getOffset(start),
        Metadata.autoRecorded(Device(manufacturer = "Samsung", model = "Galaxy Watch", type = Device.TYPE_WATCH)))
}
