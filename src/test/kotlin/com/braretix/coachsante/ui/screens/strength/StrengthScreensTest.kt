/*
 * Drives three strength screens on a fresh AppContainer: the exercise picker, the routine editor
 * and the custom date range of the program screen. Each test puts its composable in a bare
 * ComponentActivity through show. It then polls with await, which measures the Compose roots by
 * hand between idle passes, because the rows arrive from background loads. Results are read back
 * from the callbacks or from the stores (routines, ProgramStore), not from the screen.
 */
package com.braretix.coachsante.ui.screens.strength

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.screens.activity.ProgramScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** T6 then T5: the picker lists the bundled library and hands back the chosen ids; the routine editor adds them and saves. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that the lazy lists compose every row down to their buttons (the picker lists the whole library).
@Config(application = Application::class, qualifiers = "w360dp-h3000dp")
class StrengthScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in setUp for each test after the fake keystore is installed, so each test sees its
     * own container.
     */
    private lateinit var c: AppContainer
    private lateinit var activity: ComponentActivity

    @Before fun setUp() {
        // Installed before AppContainer is built, so anything the container sets up with the
        // Android keystore finds a provider under Robolectric.
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        c = AppContainer(app)
    }

    /**
     * setup() takes the activity through create, start and resume before the content is set, then
     * ten idle rounds let the first frame compose; activity is kept for measureAndLayout.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): Screen {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { content() }
        return Screen(activity).also { it.idle(10) }
    }

    /**
     * The library and the stores answer off the main thread: idle until [text] shows. The rows they bring ask
     * Compose for a new measure through invalidate(), done on a device in the next draw; Robolectric does not
     * draw, so measure here.
     */
    private fun Screen.await(text: String) {
        // Measures before each check, so a row that is already loaded but not yet measured is
        // found on the first try. At most 60 tries, with 50 ms of sleep and five idle passes each
        // (about 3 s of sleep in all), before it fails and lists every text on screen.
        repeat(60) { measureAndLayout(); if (has(text)) return; Thread.sleep(50); idle(5) }
        error("'$text' never showed in ${allText()}")
    }

    /**
     * Walks the view tree from the decor view and measures each Compose root it meets, then idles
     * once so the work queued by the new layout runs.
     */
    private fun Screen.measureAndLayout() {
        fun walk(v: android.view.View) {
            if (v is androidx.compose.ui.platform.ViewRootForTest) v.measureAndLayoutForTest()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        idle()
    }

    @Test fun pickerListsTheLibraryAndReturnsThePick() {
        // Stays null until the add button is tapped; onPick receives the list of chosen ids.
        var picked: List<String>? = null
        val s = show {
            ExercisePickerScreen(c, {}, onPick = { picked = it }, onShowDetail = {}, onCreateCustom = {},
                createdCustom = MutableStateFlow(null), onCreatedCustomConsumed = {})
        }
        s.await("Développé couché à la barre")
        assertTrue(s.has("Traction"))
        s.click("Développé couché à la barre")
        // Selecting one exercise turns the add button into a counter, so "Ajouter (1)" shows
        // exactly one pick.
        s.await("Ajouter (1)")
        s.click("Ajouter (1)")
        // The bundled library gives "Développé couché à la barre" the id bench-press.
        assertEquals(listOf("bench-press"), picked)
    }

    @Test fun routineEditorAddsThePickedExerciseAndSaves() = runBlocking {
        var back = false
        val nav = StrengthNav(back = { back = true }, live = {}, editRoutine = {}, summary = {}, pickExercise = {})
        // The flow holds the comma-separated ids handed back by the picker. The editor adds both
        // exercises, which is why both names must show.
        val s = show { RoutineEditorScreen(c, "new", MutableStateFlow("bench-press,pull-up"), {}, nav) }
        s.await("Développé couché à la barre")
        assertTrue(s.has("Traction"))
        s.type("Nom de la routine", "Haut du corps")
        // Waits until the typed name is on screen, so that saving reads the new text.
        s.await("Haut du corps")
        s.click("Enregistrer")
        // Polls up to 40 × 50 ms for the back callback that follows a save. The loop itself never
        // fails; single() below fails if the routine was not stored.
        repeat(40) { if (!back) { Thread.sleep(50); s.idle(3) } }
        // single fails when no routine, or more than one, bears this name.
        val saved = c.space.strength.routines().single { it.name == "Haut du corps" }
        assertEquals(listOf("bench-press", "pull-up"), saved.exercises.map { it.exerciseId })
    }

    @Test fun programCustomPeriodCanEndInTheComingWeeks() {
        val store = ProgramStore(c.db)
        // Saved before the screen is shown, so the screen loads the program from the store.
        runBlocking { store.save(SportProgram(id = "sp-test", name = "Bloc force")) }
        val s = show { ProgramScreen(c, "sp-test", {}, {}, {}, {}) }
        s.await("Utiliser ce programme")
        s.click("Utiliser ce programme")
        s.click("Choisir les dates")
        s.click("→")
        s.click("Mois suivant")
        // The month after the logical today; days 10 and 20 of it lie in the coming weeks, the
        // range the test name refers to.
        val next = YearMonth.from(LogicalDay.today()).plusMonths(1)
        // Rebuilds a day cell's text: the French weekday name, the day number, then the French
        // month and year.
        fun cell(d: Int) = next.atDay(d).let {
            "${it.format(DateTimeFormatter.ofPattern("EEEE", Locale.FRENCH))} $d ${it.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH))}"
        }
        listOf(10, 20).forEach { d ->
            // A day the picker offers reads "libre"; the others are greyed and cannot be tapped.
            assertTrue(cell(d), s.allText().any { it.startsWith(cell(d)) && it.endsWith(", libre") })
            s.click(cell(d))
        }
        // exact = true keeps "Choisir" from matching "Choisir les dates", and "Utiliser" from
        // matching "Utiliser ce programme".
        s.click("Choisir", exact = true)
        s.click("Utiliser", exact = true)
        // The use is written asynchronously, so the test polls the store until it appears.
        s.until("the use is saved") { runBlocking { store.plan() }.uses.any { it.programId == "sp-test" } }
        val use = runBlocking { store.plan() }.uses.single { it.programId == "sp-test" }
        // from and to are compared with LocalDate.toString, so the store keeps ISO date strings.
        assertEquals(next.atDay(10).toString() to next.atDay(20).toString(), use.from to use.to)
    }
}
