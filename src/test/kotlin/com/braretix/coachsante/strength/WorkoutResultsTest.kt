/*
 * Runs the app in Robolectric against the shadowed Health Connect fake, whose state is reset
 * before and after each test so no records carry over. Every test builds its run through run(),
 * which takes the fake and times from watchRun, inserts a running session, inserts the extra
 * records and fully refreshes the health state. Only after that refresh does a test open a route
 * with Screen.launch and wait with until for a text or a stored value.
 */
package com.braretix.coachsante.strength

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A4 and A5 from the app's start: a run's distance and calories, its lowest heart rate; the strength history without effort-only sessions. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h3000dp")
class WorkoutResultsTest {
    /**
     * A getter, so each access reads the container of the application Robolectric created for the
     * current test.
     */
    private val c get() = (RuntimeEnvironment.getApplication() as CoachSanteApp).container

    @Before fun setUp() = ShadowHealthConnectClientCompanion.reset()
    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    /** A 45-minute watch run in Health Connect, with [more] records of its own; returns its id. */
    private fun run(more: (WatchRun) -> List<Record> = { emptyList() }): String {
        val r = watchRun(c)
        val id = runBlocking {
            // The session goes in alone so that its single record id can be returned and used in
            // the screen routes.
            r.fake.insertRecords(listOf(ExerciseSessionRecord(startTime = r.start, startZoneOffset = r.off, endTime = r.end,
                endZoneOffset = r.off, metadata = r.meta, exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null)))
        }.recordIdsList.single()
        // more(r) runs before the refresh, so records it inserts itself, not only those it
        // returns, are in the fake when the health state is read.
        runBlocking { r.fake.insertRecords(more(r)); c.health.refresh(full = true) }
        return id
    }

    @Test fun aRunShowsTheDistanceAndActiveCaloriesRecordedDuringIt() {
        val id = run { r ->
            listOf(
                DistanceRecord(r.start, r.off, r.end, r.off, Length.meters(7300.0), r.meta),
                ActiveCaloriesBurnedRecord(r.start, r.off, r.end, r.off, Energy.kilocalories(512.0), r.meta),
                // The walk home, after the run: not the run's.
                DistanceRecord(r.end.plusSeconds(60), r.off, r.end.plusSeconds(900), r.off, Length.meters(1000.0), r.meta),
            )
        }
        val s = Screen.launch("workout/$id")
        // 7300 m shows as "7,30 km" with a decimal comma; the walk starts 60 s after the run ends,
        // so it falls outside the run and the total stays 7,30, not 8,30.
        s.until("7,30 km · 512 kcal") { s.has("7,30 km · 512 kcal") }
    }

    @Test fun aRunRecordedByTwoAppsShowsOnlyTheRunsOwnAppsDistanceAndCalories() {
        val id = run { r ->
            // A second app records the same run too.
            r.fake.setPackageName("com.strava")
            runBlocking { r.fake.insertRecords(listOf(
                DistanceRecord(r.start, r.off, r.end, r.off, Length.meters(6200.0), r.meta),
                ActiveCaloriesBurnedRecord(r.start, r.off, r.end, r.off, Energy.kilocalories(420.0), r.meta),
            )) }
            // Setting the default name back before returning attributes the returned records to
            // the session's own app, so the screen must show 6050 m and 390 kcal, not 6200 and 420
            // or their sums.
            r.fake.setPackageName(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME)
            listOf(
                DistanceRecord(r.start, r.off, r.end, r.off, Length.meters(6050.0), r.meta),
                ActiveCaloriesBurnedRecord(r.start, r.off, r.end, r.off, Energy.kilocalories(390.0), r.meta),
            )
        }
        val s = Screen.launch("workout/$id")
        s.until("6,05 km · 390 kcal") { s.has("6,05 km · 390 kcal") }
    }

    @Test fun theLowestHeartRatePageShowsTheRunsLowestHeartRate() {
        // The watch's heart rate, one short series a minute: 140 bpm for 20 minutes, then 160.
        val id = run { r ->
            (0..44).map { m ->
                val t = r.start.plusSeconds(m * 60L + 10)
                // Each series starts 10 s into its minute and lasts 40 s, so all 45 lie inside the
                // 45-minute run; the lowest sample is 140.
                HeartRateRecord(t, r.off, t.plusSeconds(40), r.off, listOf(HeartRateRecord.Sample(t, if (m < 20) 140L else 160L)), r.meta)
            }
        }
        val s = Screen.launch("workout-metric/$id/min_hr")
        s.until("140 bpm") { s.has("140 bpm") }
    }

    @Test fun aRunsRatedEffortStaysOutOfTheStrengthHistory() {
        val id = run()
        runBlocking {
            // A finished session with one done set of 10 reps gives the strength history a real
            // entry beside the rated run.
            c.space.strength.save(WorkoutSession(name = "Jambes", startedAt = System.currentTimeMillis() - 3_600_000,
                endedAt = System.currentTimeMillis() - 600_000, status = SessionStatus.FINISHED,
                exercises = listOf(SessionExercise(exerciseId = "squat", name = "Squat", sets = listOf(SetEntry(state = SetState.DONE, reps = 10))))))
        }
        var s = Screen.launch("workout/$id")
        s.until("Effort perçu") { s.has("Effort perçu") }
        // exact = true keeps the click off other texts that merely contain a 6.
        s.click("6", exact = true)
        // Waits until the effort stored for the run's id reads 6.
        s.until("rated") { runBlocking { c.space.strength.linked(id) }?.rpe == 6 }

        s = Screen.launch("strength")
        s.until("Jambes") { s.has("Jambes") }
        // The screen text is the failure message; a rated run must not appear in the history as a
        // session with no sets.
        assertFalse(s.allText().toString(), s.has("0 séries"))
    }
}
