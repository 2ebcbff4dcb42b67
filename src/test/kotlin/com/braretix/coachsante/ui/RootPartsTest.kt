package com.braretix.coachsante.ui

import android.content.Intent
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.alarm.NightState
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.screens.DiscoveryTour
import com.braretix.coachsante.ui.screens.strength.startSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The parts the root hosts, each seen through MainActivity: quick actions, the live night and session
 * banners, the weekly bio-age reveal, the situation survey, the watch-wait prompt and the re-armed tour.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class RootPartsTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private lateinit var s: Screen

    private fun back() { (s.activity as MainActivity).onBackPressedDispatcher.onBackPressed(); s.idle() }

    /** The night's state and the tour request are process-wide: a test leaves neither to the next. */
    @After fun reset() {
        NightService._state.value = NightState()
        DiscoveryTour.requested.value = false
    }

    /** A phone wide enough for the full tab bar, whose round companion takes the long press. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun longPressOnTheCompanionOpensTheQuickActionsThatStartTheNight() {
        s = Screen.launch()
        s.until("home") { s.has("Ta journée") }
        s.click("Demander à Halyn", long = true)
        val seven = listOf("Démarrer une séance", "Ajouter au journal", "Ajouter un bilan sanguin", "Voir les routines",
            "Créer une routine", "Lancer la nuit", "Régler l'alarme")
        s.until("quick actions") { s.has("Actions rapides") && seven.all(s::has) }
        generateSequence { shadowOf(app).nextStartedService }.toList()
        s.click("Lancer la nuit")
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(listOf(NightService::class.java.name), started.map { it.component?.className })
    }

    @Test fun trackedNightShowsItsBannerWhoseAwakeEndsTheNight() {
        Robolectric.buildService(NightService::class.java, Intent(app, NightService::class.java)).create().startCommand(0, 1)
        s = Screen.launch()
        // The root opens the alarm page once per night; back on home, the banner stays.
        s.until("alarm page") { s.has("Type de réveil") }
        back()
        s.until("night banner") { s.has("Nuit en cours") && s.has("Je suis réveillé") }
        s.click("Je suis réveillé")
        s.until("night ended") { !NightService.state.value.running }
        s.until("banner gone") { !s.has("Nuit en cours") }
    }

    @Test fun sessionBannerOutsideTheSessionPausesAndAsksTheFinishQuestions() {
        runBlocking { startSession(c, null) }
        s = Screen.launch()
        s.until("session opened") { s.has("Séance libre") && !s.has("Terminer la séance") }
        back()
        s.until("session banner") { s.has("Terminer la séance") }
        s.click("Mettre la séance en pause")
        s.until("paused") { c.space.strength.active.value?.pausedAt != null && s.has("Séance en pause") }
        s.click("Terminer la séance")
        s.until("finish question on the session screen") { s.has("T'es-tu vraiment entraîné ?") }
    }

    @Test fun replayFromTheBiologyMenuShowsTheWeeklyReveal() {
        // An age and a sex give a first biological age.
        runBlocking { c.settings.setProfile(c.settings.current().profile.copy(birthDate = "1990-03-15", sex = Sex.FEMALE)) }
        s = Screen.launch("biology")
        s.until("biology") { s.has("Plus d'options") }
        s.click("Plus d'options")
        s.click("Revoir l'annonce de la semaine")
        s.until("reveal") { s.has("Ton nouvel âge biologique après cette semaine") }
    }

    @Test fun situationSurveyAsksANewUserAboutWork() {
        s = Screen.launch()
        s.until("situation sheet") { s.has("Ne plus me demander") }
    }

    @Test fun sessionWithoutWatchDataAsksAboutTheWatch() {
        val ended = System.currentTimeMillis() - 40 * 60_000L
        runBlocking {
            c.space.strength.save(WorkoutSession(name = "Dos", startedAt = ended - 3_600_000L, endedAt = ended,
                status = SessionStatus.FINISHED, exercises = listOf(SessionExercise(exerciseId = "pull-up", name = "Traction"))))
        }
        s = Screen.launch()
        s.until("watch prompt") { s.has("Données de la montre non reçues") && s.has("« Dos »") }
    }

    /** A tall screen, so that the settings list composes down to its last rows. */
    @Config(qualifiers = "w360dp-h3000dp")
    @Test fun tourFromSettingsGoesHomeAndStarts() {
        s = Screen.launch("settings")
        s.until("settings") { s.has("Revoir la visite guidée") }
        s.click("Revoir la visite guidée")
        s.until("tour on home") { s.has("C'est parti") && s.has("Ta journée") }
    }

    /** Only the last step's action opens the personality page: a skipped tour stays home. */
    @Test fun skippedTourStaysHome() {
        DiscoveryTour.requested.value = true
        s = Screen.launch()
        s.until("tour on home") { s.has("C'est parti") && s.has("Ta journée") }
        s.click("Passer", exact = true)
        s.until("tour gone") { !s.has("C'est parti") }
        repeat(30) { s.idle() }
        assertFalse(s.has("Personnalité"))
        assertTrue(s.has("Ta journée"))
    }
}
