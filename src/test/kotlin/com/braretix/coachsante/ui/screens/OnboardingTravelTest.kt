package com.braretix.coachsante.ui.screens

import android.content.Intent
import android.os.Looper
import android.view.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.data.*
import com.braretix.coachsante.scoring.JetLagHint
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import java.time.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** O1 onboarding to home, V1/V2 travel question through the root's zone sheet (away, then return), V4 jet-lag hint. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class OnboardingTravelTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private val travel get() = c.health.travel
    private lateinit var s: Screen

    private fun start(onboardingDone: Boolean) {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)
        runBlocking { c.settings.setOnboardingDone(onboardingDone); c.settings.setOnboardingStep(null) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        s = Screen(activity).also { it.idle() }
    }

    /** Compose roots of the shown dialogs (OrbeSheet is a Dialog, a window of its own). */
    private fun dialogRoots(): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        return roots
    }

    private fun dialogNodes(): List<SemanticsNode> = dialogRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()
    private fun dialogText() = dialogNodes().flatMap { it.texts() }
    private fun dialogHas(text: String) = dialogText().any { it.contains(text) }

    private fun dialogClick(text: String) {
        val node = dialogNodes().firstOrNull { n -> n.texts().any { it.contains(text) } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no clickable '$text' in ${dialogText()}")
        check(node.config[SemanticsActions.OnClick].action!!()) { "click on '$text' refused" }
        s.idle()
    }

    /** Runs frames until [ok]: the stores read and write on their own threads. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; screen ${if (::s.isInitialized) s.allText() else ""}; dialogs ${dialogText()}" }
            if (::s.isInitialized) s.idle() else shadowOf(Looper.getMainLooper()).idle()
            dialogRoots().forEach { it.measureAndLayoutForTest() }; Thread.sleep(20)
        }
    }

    /** A tall screen, so that the lazy page composes each step down to its buttons. */
    @Config(qualifiers = "w360dp-h2000dp")
    @Test fun onboardingGoesThroughItsStepsToHome() {
        start(onboardingDone = false)
        until("welcome") { s.has("Bienvenue") && s.has("Commencer") }
        s.click("Commencer")
        until("consent step") { s.has("Tes données") }
        // The health consent switch (first switch) enables "Continuer".
        val consent = s.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        check(consent.config[SemanticsActions.OnClick].action!!()); s.idle()
        s.click("Continuer")
        until("account step") { s.has("Ton compte") }
        s.click("Plus tard")
        until("permissions step") { s.has("Autorisations") && s.has("Plus tard") }
        s.click("Plus tard")
        until("watch step") { s.has("Ta montre") }
        s.click("Continuer")
        until("profile step") { s.has("Ton profil") && s.has("Prénom") }
        s.type("Prénom", "Léa")
        s.type("Date de naissance", "15031990")
        s.click("Femme")
        s.click("Continuer")
        until("health step") { s.has("Ta santé") }
        s.click("Plus tard")
        until("ready step") { s.has("Découvrir mon accueil") }
        s.click("Découvrir mon accueil")
        until("onboarding stored as done, home shown") { runBlocking { c.settings.current() }.onboardingDone && s.has("Ta journée") }
        val st = runBlocking { c.settings.current() }
        assertTrue(st.onboardingDone)
        assertNull(st.onboardingStep)
        assertNotNull(st.consentHealthAt)
        assertEquals("Léa", st.profile.firstName)
        assertEquals("1990-03-15", st.profile.birthDate)
    }

    @Test fun zoneSheetStoresATripThenClosesItOnReturn() {
        // The app records its home zone at start (CoachSanteApp → TravelStore.ensureHome).
        until("home recorded") { runBlocking { travel.get() }.homeZone != null }
        val home = runBlocking { travel.get() }.home
        val tokyo = ZoneId.of("Asia/Tokyo")
        val now = Instant.now()
        assertNotEquals(home.rules.getOffset(now), tokyo.rules.getOffset(now))
        val away = runBlocking { travel.onSystemZone(tokyo) }
        assertEquals(PendingZone.Kind.AWAY, away?.kind)
        assertEquals(540, away!!.offsetMin)
        assertEquals(away, runBlocking { travel.get() }.pending)

        start(onboardingDone = true)
        until("zone sheet") { dialogHas("Nouveau fuseau") && dialogHas("Je suis en voyage") }
        dialogClick("Je suis en voyage")
        until("trip stored") { runBlocking { travel.get() }.let { it.activeTrip != null && it.pending == null } }
        val trip = runBlocking { travel.get() }.activeTrip!!
        assertEquals("Asia/Tokyo", trip.zoneId)
        assertEquals(540, trip.offsetMin)

        // Back on the home zone: the RETURN question, answered "C'est noté", closes the trip.
        assertEquals(PendingZone.Kind.RETURN, runBlocking { travel.onSystemZone(home) }?.kind)
        until("return sheet") { dialogHas("C'est noté") }
        dialogClick("C'est noté")
        until("trip closed") { runBlocking { travel.get() }.let { it.activeTrip == null && it.pending == null } }
        assertNotNull(runBlocking { travel.get() }.trips.single().end)
    }

    @Test fun jetLagHintOnTheNightsAfterATrip() {
        val trip = Trip.declared(LocalDateTime.of(2026, 3, 10, 10, 0), LocalDateTime.of(2026, 3, 17, 10, 0), 540)!!
        val st = TravelState(homeZone = "Europe/Paris", trips = listOf(trip))
        assertEquals(JetLagHint(true, 480), st.jetLagHint(LocalDate.of(2026, 3, 11)))
        assertEquals(JetLagHint(true, -480), st.jetLagHint(LocalDate.of(2026, 3, 18)))
        assertEquals(JetLagHint(false), st.jetLagHint(LocalDate.of(2026, 3, 13)))
        assertNull(st.jetLagHint(LocalDate.of(2026, 3, 25)))
    }
}
