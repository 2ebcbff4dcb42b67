/*
 * Checks the Orbe UI kit and theme helpers. The first test composes a sample page on a Robolectric
 * activity and taps its chip and ghost button. The other two are plain calls: Design.drawAs must
 * restore the global light flag after its block, and AutoSchedule must handle polar summer.
 */
package com.braretix.coachsante.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OrbeKitTest {

    @Test
    fun kitScreenComposesShowsItsTextsAndReactsToTaps() {
        Screen.resetCompose()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // picked is remembered state, so each tap recomposes the "Choix : …" text.
            var picked by remember { mutableStateOf("aucun") }
            OrbePage(Atmosphere.NUIT, header = { OrbeDetailHeader("Réglages", onBack = {}, subtitle = "Ta nuit") }) {
                item { OrbeSectionTitle("Rythme") }
                item {
                    OrbePlate {
                        Text("Choix : $picked")
                        OrbeChip("Matin", selected = picked == "matin", onClick = { picked = "matin" })
                        OrbeGhostButton("Effacer", { picked = "aucun" })
                    }
                }
            }
        }
        val screen = Screen(activity)
        screen.idle()
        // "Retour" is not passed in; the header shows it because onBack is given.
        listOf("Réglages", "Ta nuit", "Rythme", "Choix : aucun", "Matin", "Effacer", "Retour").forEach {
            assertTrue("missing '$it' in ${screen.allText()}", screen.has(it))
        }
        // The chip sets "matin" and the ghost button resets it to "aucun", which shows that both
        // callbacks reach the same state.
        screen.click("Matin")
        assertTrue(screen.has("Choix : matin"))
        screen.click("Effacer")
        assertTrue(screen.has("Choix : aucun"))
    }

    @Test
    fun drawAsForcesTheModeOnlyInsideItsBlock() {
        // Design.light is global, so it is set to false first; the test then shows that drawAs
        // changes it only inside its block.
        Design.light = false
        // Inside a light block, themed(Black, White) picks its second argument and textPrimary
        // gives the light text colour; both values are taken in one pair.
        val inside = Design.drawAs(true) { themed(Color.Black, Color.White) to CoachColors.textPrimary }
        assertEquals(Color.White, inside.first)
        assertEquals(Color(0xFF15161E), inside.second)
        // After the block, the flag is false again and textPrimary is back to Palette.TextPrimary.
        assertFalse(Design.light)
        assertEquals(Color(Palette.TextPrimary), CoachColors.textPrimary)
    }

    @Test
    fun lastMidnightSunDayStaysLightBeforeTheFirstSunrise() {
        val zone = java.time.ZoneId.of("Europe/Oslo")
        val noon = java.time.ZonedDateTime.of(2025, 7, 25, 12, 0, 0, 0, zone).toInstant()
        // At about 69.65° N the sun stays up at noon on that day. The state must report AlwaysUp,
        // be light, and have a next switch that goes to light.
        val s = AutoSchedule.state(noon, GeoPoint(69.6496, 18.956), zone)
        assertEquals(SunDay.AlwaysUp, s.polar)
        assertTrue(s.next!!.toLight)
        assertTrue(s.light)
    }
}
