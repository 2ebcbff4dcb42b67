package com.braretix.coachsante.strength

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.testing.stubs.Stub
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.sport.RouteStore
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** T11, A7, A4 and T5 from the app's start: interrupted session, program attendance, a run's detail, routine editor. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that the lazy pages compose every row.
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h3000dp")
class ActivityJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container

    @Before fun setUp() { ShadowHealthConnectClientCompanion.reset(); SessionRecovery.resolved() }
    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    @Test fun aSessionLeftActiveByAClosedAppIsFoundAgainAndSavedAsIs() {
        runBlocking { c.space.strength.start(WorkoutSession(name = "Jambes", startedAt = System.currentTimeMillis() - 600_000)) }
        app.onCreate() // the process starts again over the same database
        repeat(80) { if (!SessionRecovery.pending.value) Thread.sleep(50) }
        val s = Screen.launch()
        s.until("Séance retrouvée") { s.has("Séance retrouvée") }
        s.click("Enregistrer telle quelle")
        s.until("finished") { runBlocking { c.space.strength.history() }.any { it.name == "Jambes" } }
        assertTrue(c.space.strength.active.value == null)
    }

    @Test fun theProgramsAttendanceLineOpensTheCalendarAndItsShare() {
        runBlocking {
            val p = ProgramStore(c.db).save(SportProgram(name = "Force", startDate = LocalDate.now().minusDays(20).toString()))
            c.space.strength.saveRoutine(Routine(name = "Jambes", days = (1..7).toSet(), programId = p.id), 0)
        }
        val s = Screen.launch("program")
        s.until("Ouvrir l'assiduité") { s.has("Ouvrir l'assiduité") }
        s.click("Ouvrir l'assiduité")
        // Today's cell of the month calendar: planned, not yet done.
        val today = "${LocalDate.now().dayOfMonth} : séance prévue"
        s.until(today) { s.has(today) }
        s.click("Année")
        assertTrue(s.allText().toString(), s.has("En plus") && s.has("Non suivi")) // the year grid's legend
        s.click("Partager mon assiduité")
        s.until("MON ASSIDUITÉ") { s.has("MON ASSIDUITÉ") }
    }

    @Test fun aRunShowsItsSessionsRouteSplitsAndLowestHeartRateAndItsEffortKeepsItsDuration() {
        val (fake, start, end, off, meta) = watchRun(c)
        // 200 m a minute northwards for 30 minutes: six kilometres at 5:00 /km.
        val route = ExerciseRoute((0..30).map { ExerciseRoute.Location(start.plusSeconds(it * 60L), 48.85 + it * 0.0018, 2.35) })
        val run = ExerciseSessionRecord(startTime = start, startZoneOffset = off, endTime = end, endZoneOffset = off,
            metadata = meta, exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = route)
        val id = runBlocking { fake.insertRecords(listOf(run)) }.recordIdsList.single()
        runBlocking {
            // The watch's heart rate, one short series a minute: 140 bpm for 20 minutes, then 160.
            fake.insertRecords((0..44).map { m ->
                val t = start.plusSeconds(m * 60L + 10)
                HeartRateRecord(t, off, t.plusSeconds(40), off, listOf(HeartRateRecord.Sample(t, if (m < 20) 140L else 160L)), meta)
            })
            c.health.refresh(full = true)
        }
        // The fake finds a record only by its client id: hand the session back by its record id.
        fake.overrides.readRecord = object : Stub<String, ReadRecordResponse<*>> {
            override fun next(request: String) = ReadRecordResponse(run)
        }

        var s = Screen.launch("workout/$id")
        s.until("Km 6") { s.has("Km 6") }
        s.until("140 bpm") { s.has("140 bpm") } // FC min
        assertTrue(s.has("5:00 /km"))
        assertNotNull(runBlocking { RouteStore(c.db).get(id) })
        // Rate the effort 6.
        s.click("6", exact = true)
        s.until("rated") { runBlocking { c.space.strength.linked(id) }?.rpe == 6 }

        s = Screen.launch("activity")
        s.until("45 min") { s.has("45 min") }
        assertFalse(s.allText().toString(), s.has("0 séries"))
    }

    @Test fun theRoutineEditorLeavesTheExerciseNameItsWidth() {
        val r = Routine(name = "Haut", exercises = listOf(RoutineExercise("bench-press", "Développé couché")))
        runBlocking { c.space.strength.saveRoutine(r) }
        val s = Screen.launch("routine/${r.id}")
        s.until("Développé couché") { s.has("Développé couché") }
        // Beside the drag handle, the name keeps a line's width instead of one letter's.
        val name = s.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Développé couché" } == true }
        assertTrue(name.boundsInRoot.width > 150f)
    }
}
