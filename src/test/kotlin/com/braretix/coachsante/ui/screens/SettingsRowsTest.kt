package com.braretix.coachsante.ui.screens

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Settings rows of issue 23 through the app's routes: H7 measure switches, P13 primary watch, P10 consent, P14 version, P6 trips. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h2000dp")
class SettingsRowsTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private lateinit var s: Screen

    private fun open(route: String) {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)
        runBlocking { c.settings.setOnboardingDone(true) }
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route)
        s = Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).also { it.idle() }
    }

    /** Runs frames until [ok]: the stores read and write on their own threads. */
    private fun until(what: String, ok: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!runBlocking { ok() }) {
            check(System.currentTimeMillis() < end) { "timed out: $what; screen ${s.allText()}" }
            s.idle(); dialogRoots().forEach { it.measureAndLayoutForTest() }; Thread.sleep(20)
        }
    }

    /** Compose roots of the shown dialogs (OrbeDialog is a window of its own). */
    private fun dialogRoots(): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        return roots
    }

    private fun dialogNode(text: String) = dialogRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true && n.config.getOrNull(SemanticsActions.OnClick) != null }

    @Test fun measureTheWatchNeverSendsCanBeShownForManualEntry() {
        open("settings-data")
        until("measure switches") { s.has("VFC") }
        s.click("VFC")
        until("VFC forced") { Measure.HRV in Measures.forced.value }
        // Stored, so that the next start's Measures.load shows the card again.
        Measures.forced.value = emptySet()
        runBlocking { Measures.load(c.db.kv()) }
        assertEquals(setOf(Measure.HRV), Measures.forced.value)
    }

    @Test fun primaryWatchIsPickedOnTheWatchPage() {
        open("settings-watch")
        until("watch page") { s.has("Pas encore choisie") }
        s.click("Montre principale")
        s.click("Garmin")
        until("Garmin stored and shown") { c.settings.current().primaryWatch == "GARMIN" && s.has("Garmin") && !s.has("Pas encore choisie") }
    }

    @Test fun missingHealthConsentCanBeGiven() {
        open("settings-privacy")
        until("privacy page") { s.has("Pas encore donné") }
        s.click("Données de santé")
        until("give dialog") { dialogNode("Donner mon accord") != null }
        check(dialogNode("Donner mon accord")!!.config[SemanticsActions.OnClick].action!!())
        until("consent stored and shown") { c.settings.current().consentHealthAt != null && s.has("Accord donné le") }
    }

    @Test fun aboutShowsTheVersion() {
        open("about")
        until("about page") { s.has("Version") }
        assertTrue(s.allText().toString(), s.has("Version 1.0"))
    }

    @Test fun pastTripIsListedOnTheDaysPicked() {
        // As the travel page saves a trip picked from 8 to 10 Dec at +12 h: local midnights in the destination.
        runBlocking { c.health.travel.addPastTrip(LocalDateTime.of(2025, 12, 8, 0, 0), LocalDateTime.of(2025, 12, 11, 0, 0), 12 * 60) }
        open("settings-travel")
        until("trip listed") { s.has("Du ") }
        assertNotNull(s.allText().toString(), s.allText().firstOrNull { it == "Du 8 déc. 2025 au 10 déc. 2025" })
    }
}
