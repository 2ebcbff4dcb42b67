package com.braretix.coachsante.strength

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.stubs.Stub
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.sport.RouteStore
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** T11, A7, A4 and T5 from the app's start: interrupted session, program attendance, a run's detail, routine editor. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that the lazy pages compose every row.
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h3000dp")
class ActivityJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container

    @Before fun setUp() { ShadowHealthConnectClientCompanion.reset(); SessionRecovery.resolved() }
    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    private fun start(route: String?): Screen {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)
        runBlocking { c.settings.setOnboardingDone(true) }
        val intent = Intent(app, MainActivity::class.java)
        route?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).also { s -> repeat(5) { s.idle() } }
    }

    /** Compose roots of every window: the activity, and the dialogs and sheets that open their own. */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.filterIsInstance<View>().forEach(::walk)
        return roots
    }

    private fun windowNodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    private fun text() = windowNodes().flatMap { it.texts() }
    private fun sees(t: String) = text().any { it.contains(t) }

    private fun Screen.await(what: String, ok: () -> Boolean = { sees(what) }) {
        repeat(100) { if (ok()) return; Thread.sleep(50); idle(); roots().forEach { it.measureAndLayoutForTest() } }
        error("'$what' never came in ${text()}")
    }

    /** Taps the node whose text is [t] (or contains it, unless [exact]), once it shows. */
    private fun Screen.tap(t: String, exact: Boolean = false) {
        fun find() = windowNodes().firstOrNull { n -> n.texts().any { if (exact) it == t else it.contains(t) } && n.config.getOrNull(SemanticsActions.OnClick) != null }
        await("clickable $t") { find() != null }
        check(find()!!.config[SemanticsActions.OnClick].action!!()) { "click on '$t' refused" }
        idle()
    }

    private fun node(text: String) = windowNodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    @Test fun aSessionLeftActiveByAClosedAppIsFoundAgainAndSavedAsIs() {
        runBlocking { c.space.strength.start(WorkoutSession(name = "Jambes", startedAt = System.currentTimeMillis() - 600_000)) }
        app.onCreate() // the process starts again over the same database
        repeat(80) { if (!SessionRecovery.pending.value) Thread.sleep(50) }
        val s = start(null)
        s.await("Séance retrouvée")
        s.tap("Enregistrer telle quelle")
        s.await("finished") { runBlocking { c.space.strength.history() }.any { it.name == "Jambes" } }
        assertTrue(c.space.strength.active.value == null)
    }

    @Test fun theProgramsAttendanceLineOpensTheCalendarAndItsShare() {
        runBlocking {
            val p = ProgramStore(c.db).save(SportProgram(name = "Force", startDate = LocalDate.now().minusDays(20).toString()))
            c.space.strength.saveRoutine(Routine(name = "Jambes", days = (1..7).toSet(), programId = p.id), 0)
        }
        val s = start("program")
        s.await("Ouvrir l'assiduité")
        s.tap("Ouvrir l'assiduité")
        // Today's cell of the month calendar: planned, not yet done.
        s.await("${LocalDate.now().dayOfMonth} : séance prévue")
        s.tap("Année")
        assertTrue(text().toString(), sees("En plus") && sees("Non suivi")) // the year grid's legend
        s.tap("Partager mon assiduité")
        s.await("MON ASSIDUITÉ")
    }

    @Test fun aRunShowsItsSessionsRouteSplitsAndLowestHeartRateAndItsEffortKeepsItsDuration() {
        val zone = ZoneId.systemDefault()
        val fake = c.healthConnect.clientOrNull() as FakeHealthConnectClient
        val start = LocalDate.now(zone).minusDays(1).atTime(18, 0).atZone(zone).toInstant()
        val end = start.plusSeconds(45 * 60)
        val off = zone.rules.getOffset(start)
        val meta = Metadata.autoRecorded(Device(manufacturer = "Samsung", model = "Galaxy Watch", type = Device.TYPE_WATCH))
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

        var s = start("workout/$id")
        s.await("Km 6")
        s.await("140 bpm") // FC min
        assertTrue(sees("5:00 /km"))
        assertNotNull(runBlocking { RouteStore(c.db).get(id) })
        // Rate the effort 6.
        s.tap("6", exact = true)
        s.await("rated") { runBlocking { c.space.strength.linked(id) }?.rpe == 6 }

        s = start("activity")
        s.await("45 min")
        assertFalse(text().toString(), sees("0 séries"))
    }

    @Test fun theRoutineEditorLeavesTheExerciseNameItsWidth() {
        val r = Routine(name = "Haut", exercises = listOf(RoutineExercise("bench-press", "Développé couché")))
        runBlocking { c.space.strength.saveRoutine(r) }
        val s = start("routine/${r.id}")
        s.await("Développé couché")
        // Beside the drag handle, the name keeps a line's width instead of one letter's.
        assertTrue(node("Développé couché").boundsInRoot.width > 150f)
    }
}
