package com.braretix.coachsante.journal

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.ScoreEngine
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.screens.OrbeJournalScreen
import com.braretix.coachsante.ui.screens.setEntryValue
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The journal (J1 entries, J2 items, J3 insights, J4 automatic entries) through the app's own container and screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class JournalTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private val repo get() = c.space.journal
    private val today = LocalDate.now()
    private var screen: Screen? = null

    /** Runs the main looper (and the screen's frames) until [ok]: Room writes on its own threads. */
    private fun until(what: String, ok: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!runBlocking { ok() }) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            screen?.idle() ?: shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    private fun showJournal(): Screen {
        Screen.resetCompose()
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { OrbeJournalScreen(c) {} }
        return Screen(a).also { screen = it; it.idle(10) }
    }

    private suspend fun values(d: LocalDate) = repo.observeEntries(d).first().filter { it.date == d.toString() }.associate { it.defId to it.value }
    private suspend fun defs() = repo.observeDefs().first().associateBy { it.id }

    @Test fun dailyEntriesAreStoredAndYesterdayIsCopied() = runBlocking {
        val s = showJournal()
        until("journal items shown") { defs().size == repo.defaults.size && s.has("Alcool") }
        s.click("Oui")                                   // first line: « Alcool », pinned
        until("yes stored") { values(today)["alcohol"] == 1 }
        s.click("+")                                     // hydration, +250 ml
        until("hydration stored") { values(today)["hydration"] == 250 }
        setEntryValue(repo, today, defs().getValue("mood"), 4)
        mapOf("reading" to 1, "sick" to -1, "alcohol" to 0, "hydration" to 1500, "mood" to 2)
            .forEach { (id, v) -> repo.set(today.minusDays(1), id, v) }
        s.click("Recopier hier")
        until("yesterday copied") { values(today)["reading"] == 1 }
        // Answered yes/no items are copied; unanswered ones, hydration and mood are not.
        assertEquals(mapOf("alcohol" to 1, "hydration" to 250, "mood" to 4, "reading" to 1, "sick" to -1), values(today))
    }

    @Test fun customisingChangesTheStoredDefinitions() = runBlocking {
        val s = showJournal()
        until("journal items shown") { defs().size == repo.defaults.size && "fever" in repo.alwaysNo() && s.has("Personnaliser") }
        s.click("Personnaliser")
        s.click("Méditation")
        until("library item added") { "lib_meditation" in defs() }
        val med = defs().getValue("lib_meditation")
        assertEquals("Méditation", med.label); assertFalse(med.builtIn); assertFalse(med.hidden)
        assertEquals(25, med.sortOrder)                  // after the last built-in question (24)
        s.click("Douleur")                               // an AUTO_NO library item starts as « Jamais »
        until("AUTO_NO item added as « Jamais »") { "lib_pain" in defs() && "lib_pain" in repo.alwaysNo() }
        s.click("Masquer")                               // first row by order: « Fièvre »
        until("fever hidden") { defs().getValue("fever").hidden }
        // Edited rows are stored; re-adding a hidden library item only shows it again.
        repo.saveDefs(listOf(defs().getValue("fever").copy(label = "Température"), med.copy(label = "Méditation du soir")))
        repo.setHidden("lib_meditation", true)
        assertTrue(defs().getValue("lib_meditation").hidden)
        repo.addFromLibrary(JournalLibrary.ALL.first { it.key == "meditation" })
        assertEquals(med.copy(label = "Méditation du soir"), defs().getValue("lib_meditation"))
        repo.setHidden("lib_meditation", true)
        s.click("Rétablir les items par défaut")
        until("defaults restored") { !defs().getValue("fever").hidden }
        assertEquals("Fièvre", defs().getValue("fever").label)
        // Custom items stay, shown again and with their own label.
        assertEquals(med.copy(label = "Méditation du soir"), defs().getValue("lib_meditation"))
    }

    /** Today and the [n] days before, scored by the app's engine; [score] sets each day's recovery and sleep. */
    private fun state(n: Int, day: (LocalDate) -> DayMetrics = { DayMetrics(it.toString()) },
                      status: (LocalDate) -> StatusKind = { StatusKind.ACTIVE }, score: (LocalDate) -> Int): HealthState {
        val days = (0..n).map { day(today.minusDays(it.toLong())) }
        val scores = ScoreEngine().computeAll(days, null, status).mapValues { (d, s) -> s.copy(recovery = score(d), sleep = score(d)) }
        return HealthState(loading = false, days = days, scores = scores)
    }

    private fun back(d: LocalDate) = ChronoUnit.DAYS.between(d, today)

    @Test fun insightsScoreTheNextDayOnceEachSideHasFiveDays() = runBlocking {
        repo.ensureDefaults()
        // Alcohol on even days back (6 yes, 6 no); the next day scores 50 after alcohol and 80 otherwise.
        val drank = { d: LocalDate -> back(d) % 2 == 0L }
        (1..12L).map { today.minusDays(it) }.forEach { repo.set(it, "alcohol", if (drank(it)) 1 else -1) }
        val st = state(12) { if (drank(it.minusDays(1))) 50 else 80 }
        val alcohol = repo.insights(st, InsightTarget.RECOVERY, today).single { it.first.id == "alcohol" }.second
        assertEquals(6, alcohol.yesCount); assertEquals(6, alcohol.noCount)
        assertEquals(-37.5, alcohol.impactPct!!, 1e-9)   // (50 − 80) / 80
        assertEquals(-37.5, alcohol.ciLow!!, 1e-9); assertEquals(-37.5, alcohol.ciHigh!!, 1e-9)
    }

    @Test fun insightsGiveNoEffectWhenDataIsThin() = runBlocking {
        repo.ensureDefaults()
        (1..12L).forEach { repo.set(today.minusDays(it), "alcohol", if (it <= 4) 1 else -1) }
        val sleep = repo.insights(state(12) { 70 }, InsightTarget.SLEEP, today).single { it.first.id == "alcohol" }.second
        assertEquals(4, sleep.yesCount); assertEquals(8, sleep.noCount)
        assertNull(sleep.impactPct); assertFalse(sleep.unlocked)
    }

    @Test fun automaticEntriesComeFromTheDayData() = runBlocking {
        val st = state(12, day = { d -> DayMetrics(d.toString(), steps = if (back(d) % 2 == 0L) 12345 else 5000, stress = listOf(60, 40, 70)) },
            status = { d -> if (d == today) StatusKind.SICK else StatusKind.ACTIVE }) { 70 }
        val auto = { id: String, d: LocalDate -> AutoEntries.value(id, st.day(d), st.score(d)) }
        assertEquals(AutoValue(true, 1f, "12 345 pas"), auto("auto_steps", today))
        assertEquals(AutoValue(false, 0.5f, "5 000 pas"), auto("auto_steps", today.minusDays(1)))
        assertEquals(AutoValue(true, 1f, "56/100"), auto("auto_stress", today))
        assertEquals(AutoValue(true, 1f, "oui"), auto("auto_sick", today))
        assertEquals(AutoValue(false, 0f, "non"), auto("auto_sick", today.minusDays(1)))
        // No day data, or no steps that day: no value.
        assertNull(auto("auto_steps", today.minusDays(20)))
        assertNull(AutoEntries.value("auto_steps", DayMetrics(today.toString()), null))
        // Insights read the same automatic series over the past days.
        repo.ensureDefaults()
        val steps = repo.insights(st, InsightTarget.RECOVERY, today).single { it.first.id == "auto_steps" }.second
        assertEquals(6, steps.yesCount); assertEquals(6, steps.noCount)
    }
}
