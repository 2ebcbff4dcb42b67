/*
 * Launches MainActivity straight on a settings route and changes one row per test, the tall
 * qualifier letting each list compose to its last row. Each test waits until the change is both
 * stored and shown, reading the settings store, the key-value table or Measures through the same
 * app container as the activity. The trip test seeds a past trip through the travel store before
 * launch and checks the date text the travel page shows.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Settings rows through the app's routes: H7 measure switches, P13 primary watch, P10 consent, P14 version, P6 trips. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h2000dp")
class SettingsRowsTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container

    @Test fun measureTheWatchNeverSendsCanBeShownForManualEntry() {
        val s = Screen.launch("settings-data")
        s.until("measure switches") { s.has("VFC") }
        s.click("VFC")
        // Both the in-memory set and the "measures.forced" key must hold HRV; the key's value is
        // the measure's name.
        s.until("VFC forced and stored") { Measure.HRV in Measures.forced.value && runBlocking { c.db.kv().get("measures.forced") } == "HRV" }
        // Stored, so that the next start's Measures.load shows the card again.
        Measures.forced.value = emptySet()
        runBlocking { Measures.load(c.db.kv()) }
        // Reloading from the table gives back exactly the one forced measure.
        assertEquals(setOf(Measure.HRV), Measures.forced.value)
    }

    @Test fun primaryWatchIsPickedOnTheWatchPage() {
        val s = Screen.launch("settings-watch")
        s.until("watch page") { s.has("Pas encore choisie") }
        s.click("Montre principale")
        s.click("Garmin")
        // The pick is stored by its uppercase key and shown as "Garmin" in place of "Pas encore
        // choisie".
        s.until("Garmin stored and shown") { runBlocking { c.settings.current() }.primaryWatch == "GARMIN" && s.has("Garmin") && !s.has("Pas encore choisie") }
    }

    @Test fun missingHealthConsentCanBeGiven() {
        val s = Screen.launch("settings-privacy")
        s.until("privacy page") { s.has("Pas encore donné") }
        s.click("Données de santé")
        s.until("give dialog") { s.has("Donner mon accord") }
        s.click("Donner mon accord")
        // Giving consent stores its time and shows "Accord donné le".
        s.until("consent stored and shown") { runBlocking { c.settings.current() }.consentHealthAt != null && s.has("Accord donné le") }
    }

    @Test fun aboutShowsTheVersion() {
        val s = Screen.launch("about")
        s.until("about page") { s.has("Version") }
        // A contains match, so "Version 1.0" also accepts texts that continue after it.
        assertTrue(s.allText().toString(), s.has("Version 1.0"))
    }

    @Test fun pastTripIsListedOnTheDaysPicked() {
        // As the travel page saves a trip picked from 8 to 10 Dec at +12 h: local midnights in the destination.
        runBlocking { c.health.travel.addPastTrip(LocalDateTime.of(2025, 12, 8, 0, 0), LocalDateTime.of(2025, 12, 11, 0, 0), 12 * 60) }
        val s = Screen.launch("settings-travel")
        s.until("trip listed") { s.has("Du ") }
        // Needs an equal text: the end midnight of the 11th is listed as the 10th, the last day
        // picked.
        assertNotNull(s.allText().toString(), s.allText().firstOrNull { it == "Du 8 déc. 2025 au 10 déc. 2025" })
    }
}
