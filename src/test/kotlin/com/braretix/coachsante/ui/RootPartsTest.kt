package com.braretix.coachsante.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.alarm.NightState
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.screens.DiscoveryTour
import com.braretix.coachsante.ui.screens.strength.startSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The parts the root hosts (issue 20), each seen through MainActivity: quick actions, the live night and session
 * banners, the weekly bio-age reveal, the situation survey, the watch-wait prompt and the re-armed tour.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class RootPartsTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private lateinit var activity: MainActivity
    private lateinit var s: Screen

    private fun start(route: String? = null) {
        FakeAndroidKeyStoreProvider.install()
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)
        runBlocking { c.settings.setOnboardingDone(true) }
        val intent = Intent(app, MainActivity::class.java)
        route?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        s = Screen(activity).also { it.idle() }
    }

    /** Compose roots of every window: the activity, and the dialogs, sheets and menus that open their own. */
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

    private fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    private fun text() = nodes().flatMap { it.texts() }
    private fun sees(t: String) = text().any { it.contains(t) }

    /** Runs frames until [ok]: the stores read and write on their own threads. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; screen ${text()}" }
            s.idle(); roots().forEach { it.measureAndLayoutForTest() }; Thread.sleep(20)
        }
    }

    private fun tap(t: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val node = nodes().firstOrNull { n -> n.texts().any { it.contains(t) } && n.config.getOrNull(action) != null }
            ?: error("no clickable '$t' in ${text()}")
        check(node.config[action].action!!()) { "click on '$t' refused" }
        s.idle()
    }

    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); s.idle() }

    /** The night's state and the tour request are process-wide: a test leaves neither to the next. */
    @After fun reset() {
        NightService._state.value = NightState()
        DiscoveryTour.requested.value = false
    }

    /** A phone wide enough for the full tab bar, whose round companion takes the long press. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun longPressOnTheCompanionOpensTheQuickActionsThatStartTheNight() {
        start()
        until("home") { sees("Ta journée") }
        tap("Demander à Halyn", long = true)
        val seven = listOf("Démarrer une séance", "Ajouter au journal", "Ajouter un bilan sanguin", "Voir les routines",
            "Créer une routine", "Lancer la nuit", "Régler l'alarme")
        until("quick actions") { sees("Actions rapides") && seven.all(::sees) }
        generateSequence { shadowOf(app).nextStartedService }.toList()
        tap("Lancer la nuit")
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(listOf(NightService::class.java.name), started.map { it.component?.className })
    }

    @Test fun trackedNightShowsItsBannerWhoseAwakeEndsTheNight() {
        Robolectric.buildService(NightService::class.java, Intent(app, NightService::class.java)).create().startCommand(0, 1)
        start()
        // The root opens the alarm page once per night; back on home, the banner stays.
        until("alarm page") { sees("Type de réveil") }
        back()
        until("night banner") { sees("Nuit en cours") && sees("Je suis réveillé") }
        tap("Je suis réveillé")
        until("night ended") { !NightService.state.value.running }
        until("banner gone") { !sees("Nuit en cours") }
    }

    @Test fun sessionBannerOutsideTheSessionPausesAndAsksTheFinishQuestions() {
        runBlocking { startSession(c, null) }
        start()
        until("session opened") { sees("Séance libre") && !sees("Terminer la séance") }
        back()
        until("session banner") { sees("Terminer la séance") }
        tap("Mettre la séance en pause")
        until("paused") { c.space.strength.active.value?.pausedAt != null && sees("Séance en pause") }
        tap("Terminer la séance")
        until("finish question on the session screen") { sees("T'es-tu vraiment entraîné ?") }
    }

    @Test fun replayFromTheBiologyMenuShowsTheWeeklyReveal() {
        // An age and a sex give a first biological age.
        runBlocking { c.settings.setProfile(c.settings.current().profile.copy(birthDate = "1990-03-15", sex = Sex.FEMALE)) }
        start("biology")
        until("biology") { sees("Plus d'options") }
        tap("Plus d'options")
        tap("Revoir l'annonce de la semaine")
        until("reveal") { sees("Ton nouvel âge biologique après cette semaine") }
    }

    @Test fun situationSurveyAsksANewUserAboutWork() {
        start()
        until("situation sheet") { sees("Ne plus me demander") }
    }

    @Test fun sessionWithoutWatchDataAsksAboutTheWatch() {
        val ended = System.currentTimeMillis() - 40 * 60_000L
        runBlocking {
            c.space.strength.save(WorkoutSession(name = "Dos", startedAt = ended - 3_600_000L, endedAt = ended,
                status = SessionStatus.FINISHED, exercises = listOf(SessionExercise(exerciseId = "pull-up", name = "Traction"))))
        }
        start()
        until("watch prompt") { sees("Données de la montre non reçues") && sees("« Dos »") }
    }

    /** A tall screen, so that the settings list composes down to its last rows. */
    @Config(qualifiers = "w360dp-h3000dp")
    @Test fun tourFromSettingsGoesHomeAndStarts() {
        start("settings")
        until("settings") { sees("Revoir la visite guidée") }
        tap("Revoir la visite guidée")
        until("tour on home") { sees("C'est parti") && sees("Ta journée") }
    }
}
