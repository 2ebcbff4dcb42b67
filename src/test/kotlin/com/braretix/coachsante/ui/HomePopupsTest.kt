/*
 * Seeds the app's stores before launch, then drives MainActivity through Screen and polls until
 * each home popup appears and, once answered, goes away. The first test saves a finished strength
 * session and answers the watch-wait question. The second seeds a confirmed love period and
 * answers it, then dismisses the work sheet that follows. Each test writes through the same app
 * container that the launched activity reads, so the seeding must finish before Screen.launch.
 */
package com.braretix.coachsante.ui

import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.data.prefs.SituationKind
import com.braretix.coachsante.data.prefs.SituationPeriod
import com.braretix.coachsante.data.prefs.SituationStore
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.testing.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The home popups that must let go once answered: the watch-wait question and the situation survey. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class])
class HomePopupsTest {
    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container

    @Test fun watchQuestionOffersNoAndWaitsOnceAnswered() {
        // The session ended 40 minutes ago (40 × 60 000 ms) and, below, started one hour (3 600
        // 000 ms) before that.
        val ended = System.currentTimeMillis() - 40 * 60_000L
        runBlocking {
            c.space.strength.save(WorkoutSession(name = "Dos", startedAt = ended - 3_600_000L, endedAt = ended,
                status = SessionStatus.FINISHED, exercises = listOf(SessionExercise(exerciseId = "pull-up", name = "Traction"))))
        }
        val s = Screen.launch()
        // "Non" in allText() needs a text equal to "Non"; has("Non") would already be true from
        // "non reçues" in the question.
        s.until("watch question with Oui and Non") { s.has("Données de la montre non reçues") && "Non" in s.allText() }
        // exact keeps "Oui" from matching a longer label that contains it.
        s.click("Oui", exact = true)
        s.click("Actualiser", exact = true)
        // The shorter prefix covers the question's heading in any wording that starts this way.
        s.until("question not asked again") { !s.has("Données de la montre") }
    }

    @Test fun answeredSituationClosesAndTheNextDueOneFollows() {
        // A love period confirmed two months ago is due again, before the never-filled work one.
        val old = System.currentTimeMillis() - 60 * 86_400_000L
        runBlocking {
            // The store is built on the same key-value table as the app's container, so the
            // activity sees these writes.
            SituationStore(c.db.kv()).apply {
                // Recorded at old, two months back, with a start date far in the past.
                add(SituationPeriod(SituationKind.LOVE, "couple", "2020-01-01", recordedAt = old))
                confirm(SituationKind.LOVE, old)
            }
        }
        val s = Screen.launch()
        s.until("love question") { s.has("Oui, toujours") }
        s.click("Oui, toujours")
        // Both halves are needed: the love sheet must have gone before the work sheet counts as
        // having followed.
        s.until("work sheet follows") { !s.has("Oui, toujours") && s.has("Ne plus me demander") }
        s.click("Ne plus me demander")
        // Answering with "Ne plus me demander" must leave no survey sheet open.
        s.until("survey closed") { !s.has("Ne plus me demander") }
    }
}
