/*
 * Drives MainActivity through Screen to test onboarding and the root's time-zone sheet, and tests
 * TravelState's jet-lag hint directly. The zone tests poll the travel store by hand until the app
 * has recorded a home zone, then call onSystemZone to set a pending question before the activity
 * is launched. The sheet's answers are checked in the travel store, not only on screen. The
 * onboarding test walks each step by its text and checks what the settings store holds at the end.
 */
package com.braretix.coachsante.ui.screens

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.data.*
import com.braretix.coachsante.scoring.JetLagHint
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import java.time.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** O1 onboarding to home, V1/V2 travel question through the root's zone sheet (away, then return), V4 jet-lag hint. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class OnboardingTravelTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    /**
     * A getter, so each use reads the current container's travel store.
     */
    private val travel get() = c.health.travel

    /** A tall screen, so that the lazy page composes each step down to its buttons. */
    @Config(qualifiers = "w360dp-h2000dp")
    @Test fun onboardingGoesThroughItsStepsToHome() {
        // Clears any saved step, so onboarding starts from its first page.
        runBlocking { c.settings.setOnboardingStep(null) }
        val s = Screen.launch(onboardingDone = false)
        s.until("welcome") { s.has("Bienvenue") && s.has("Commencer") }
        s.click("Commencer")
        s.until("consent step") { s.has("Tes données") }
        // The health consent switch (first switch) enables "Continuer".
        val consent = s.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // The switch is found by its toggle state, not its text, so it is clicked through its
        // OnClick action instead of Screen.click.
        check(consent.config[SemanticsActions.OnClick].action!!()); s.idle()
        s.click("Continuer")
        s.until("account step") { s.has("Ton compte") }
        s.click("Plus tard")
        s.until("permissions step") { s.has("Autorisations") && s.has("Plus tard") }
        s.click("Plus tard")
        s.until("watch step") { s.has("Ta montre") }
        s.click("Continuer")
        s.until("profile step") { s.has("Ton profil") && s.has("Prénom") }
        s.type("Prénom", "Léa")
        // Digits only: 15 03 1990 is stored below as 1990-03-15.
        s.type("Date de naissance", "15031990")
        s.click("Femme")
        s.click("Continuer")
        s.until("health step") { s.has("Ta santé") }
        s.click("Plus tard")
        s.until("ready step") { s.has("Découvrir mon accueil") }
        s.click("Découvrir mon accueil")
        // Waits for both the stored flag and the home screen, since either may come first.
        s.until("onboarding stored as done, home shown") { runBlocking { c.settings.current() }.onboardingDone && s.has("Ta journée") }
        val st = runBlocking { c.settings.current() }
        assertTrue(st.onboardingDone)
        // A finished onboarding keeps no step to resume.
        assertNull(st.onboardingStep)
        // Set by the consent switch turned on above.
        assertNotNull(st.consentHealthAt)
        assertEquals("Léa", st.profile.firstName)
        assertEquals("1990-03-15", st.profile.birthDate)
    }

    @Test fun zoneSheetStoresATripThenClosesItOnReturn() {
        // The app records its home zone at start (CoachSanteApp → TravelStore.ensureHome).
        // No screen yet (the activity starts once the zone question is pending): turn the main looper by hand.
        val end = System.currentTimeMillis() + 30_000
        // The loop turns the main looper, as Screen.idle does, until the store has a home zone.
        while (runBlocking { travel.get() }.homeZone == null) {
            check(System.currentTimeMillis() < end) { "timed out: home recorded" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        val home = runBlocking { travel.get() }.home
        val tokyo = ZoneId.of("Asia/Tokyo")
        val now = Instant.now()
        // The test needs the home zone to differ in offset from Tokyo now; otherwise switching to
        // Tokyo is no change of offset.
        assertNotEquals(home.rules.getOffset(now), tokyo.rules.getOffset(now))
        val away = runBlocking { travel.onSystemZone(tokyo) }
        assertEquals(PendingZone.Kind.AWAY, away?.kind)
        // Tokyo is UTC+9: 9 × 60 = 540 minutes.
        assertEquals(540, away!!.offsetMin)
        // The returned question is also the one the store keeps as pending.
        assertEquals(away, runBlocking { travel.get() }.pending)

        // Clears any saved onboarding step before the activity starts.
        runBlocking { c.settings.setOnboardingStep(null) }
        val s = Screen.launch()
        s.until("zone sheet") { s.has("Nouveau fuseau") && s.has("Je suis en voyage") }
        s.click("Je suis en voyage")
        // Answering "Je suis en voyage" must both open a trip and clear the pending question.
        s.until("trip stored") { runBlocking { travel.get() }.let { it.activeTrip != null && it.pending == null } }
        val trip = runBlocking { travel.get() }.activeTrip!!
        assertEquals("Asia/Tokyo", trip.zoneId)
        assertEquals(540, trip.offsetMin)

        // Back on the home zone: the RETURN question, answered "C'est noté", closes the trip.
        assertEquals(PendingZone.Kind.RETURN, runBlocking { travel.onSystemZone(home) }?.kind)
        s.until("return sheet") { s.has("C'est noté") }
        s.click("C'est noté")
        s.until("trip closed") { runBlocking { travel.get() }.let { it.activeTrip == null && it.pending == null } }
        // The one trip is kept, now with an end.
        assertNotNull(runBlocking { travel.get() }.trips.single().end)
    }

    @Test fun zoneSheetShowsAHalfHourOffset() {
        val end = System.currentTimeMillis() + 30_000
        while (runBlocking { travel.get() }.homeZone == null) {
            check(System.currentTimeMillis() < end) { "timed out: home recorded" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        val away = runBlocking { travel.onSystemZone(ZoneId.of("Asia/Kolkata")) }
        // Kolkata is UTC+5:30: 5 × 60 + 30 = 330 minutes.
        assertEquals(330, away!!.offsetMin)
        runBlocking { c.settings.setOnboardingStep(null) }
        val s = Screen.launch()
        s.until("zone sheet") { s.has("Nouveau fuseau") && s.has("Je suis en voyage") }
        // 330 minutes is shown as 5 h 30.
        assertTrue(s.allText().toString(), s.has("Décalage de 5 h 30 avec UTC"))
    }

    @Test fun jetLagHintOnTheNightsAfterATrip() {
        // A week away at +540 minutes; declared returns null for trips it refuses, hence !!.
        val trip = Trip.declared(LocalDateTime.of(2026, 3, 10, 10, 0), LocalDateTime.of(2026, 3, 17, 10, 0), 540)!!
        val st = TravelState(homeZone = "Europe/Paris", trips = listOf(trip))
        // Paris is at UTC+1 in mid-March, before summer time, so the day after departure shows 540
        // − 60 = 480 minutes.
        assertEquals(JetLagHint(true, 480), st.jetLagHint(LocalDate.of(2026, 3, 11)))
        // The day after return gives the same gap, negative.
        assertEquals(JetLagHint(true, -480), st.jetLagHint(LocalDate.of(2026, 3, 18)))
        // Mid-trip the hint exists but is built with false.
        assertEquals(JetLagHint(false), st.jetLagHint(LocalDate.of(2026, 3, 13)))
        // A week after return there is no hint.
        assertNull(st.jetLagHint(LocalDate.of(2026, 3, 25)))
    }
}
