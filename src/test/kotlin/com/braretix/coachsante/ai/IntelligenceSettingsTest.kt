package com.braretix.coachsante.ai

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.notify.Reminders
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.travel.TravelRhythm
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** I12 key entry, I16 reminders, V2 travel rhythm, persona choice and a detail page's insight (I15), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h2000dp")
class IntelligenceSettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = MessagesApiStandIn.start()
        @AfterClass @JvmStatic fun down() = MessagesApiStandIn.stop()
        const val KEY = "sk-ant-test-0123456789"
    }

    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private lateinit var s: Screen

    @Before fun setUp() = FakeAndroidKeyStoreProvider.install()

    /** One turn of the app's chat, each write accepted. */
    private fun ask(text: String) = runBlocking(Dispatchers.IO) {
        c.space.chat.send(text, {}, {}, null, "c:test", ChatMode.FAST, null, { true }, emptyList())
    }

    /** The Intelligence page's field saves, tests and deletes the key that the chat then uses. */
    @Test fun keyIsEnteredTestedAndDeletedOnTheIntelligencePage() {
        runBlocking { c.apiKeys.delete() }   // the settings DataStore outlives a test in this JVM
        s = Screen.launch("intelligence")
        s.until("key field") { s.has("Enregistrer") }
        s.click("Enregistrer")
        s.until("empty key") { s.has("Clé vide") }
        s.type("Clé API (sk-ant", "pas-une-cle")
        s.click("Enregistrer")
        s.until("saved") { s.has("Tester") && !s.has("Enregistrer") }
        s.click("Tester")
        s.until("refused") { s.has("Clé invalide") }
        s.click("Clé API")
        s.type("Clé API (sk-ant", KEY)
        s.click("Enregistrer")
        s.until("replaced") { !s.has("Enregistrer") && runBlocking { c.apiKeys.get() } == KEY }
        s.click("Tester")
        s.until("accepted") { s.has("Clé valide · ${ClaudeModel.HAIKU.id}") }
        // The chat now answers with the saved key.
        assertEquals(CoachChat.Outcome.Ok, ask("Bonjour"))
        s.click("Supprimer")
        s.until("deleted") { runBlocking { c.apiKeys.get() } == null && s.has("Enregistrer") && !s.has("Clé valide") }
    }

    /** A reminder made by the set_reminder tool is listed on the Intelligence page and deleted there. */
    @Test fun reminderFromTheChatIsListedAndDeleted() {
        runBlocking { c.apiKeys.save(KEY) }
        ask("""set_reminder {"text":"Poser le téléphone","hour":22}""")
        s = Screen.launch("intelligence")
        s.until("listed") { s.has("Poser le téléphone") && s.has("22:00") }
        s.click("Poser le téléphone")
        s.until("asked") { s.has("Supprimer ce rappel ?") }
        // The page's key has a "Supprimer" too, read first: the dialog's comes last.
        val confirm = s.nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Supprimer" } && n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        check(confirm.config[SemanticsActions.OnClick].action!!()); s.idle()
        s.until("deleted") { runBlocking { Reminders.all(c.db) }.isEmpty() && !s.has("Poser le téléphone") }
    }

    /** V2: the answer to the travel welcome sets the trip's rhythm, which shifts the alarm. */
    @Test fun travelRhythmToolShiftsTheAlarm() {
        val travel = c.health.travel
        runBlocking {
            c.apiKeys.save(KEY)
            travel.ensureHome(ZoneId.systemDefault())
            travel.onSystemZone(ZoneId.of("Pacific/Kiritimati"))
            travel.answerAway(useLocal = true, vacationUntil = null)
        }
        assertEquals(CoachChat.Outcome.Ok, ask("""set_travel_rhythm {"mode":"gradual"}"""))
        val state = runBlocking { travel.get() }
        assertEquals(TravelRhythm.GRADUAL, state.activeTrip?.rhythm)
        assertNotEquals(0, TravelRhythm.shiftMin(state, TravelRhythm.arrival(state.activeTrip!!)))
    }

    @Test fun personaChosenOnItsPageIsSaved() {
        s = Screen.launch("intelligence/persona")
        s.until("personas") { s.has(Persona.ANALYST.label) }
        s.click(Persona.ANALYST.label)
        s.click("Choisir")
        s.until("saved") { runBlocking { IntelligenceStore(c.db).get() }.persona == Persona.ANALYST }
    }

    /** I15: with a key, the effort page's bubble is written by Halyn and shown. */
    @Test fun detailPageInsightIsWrittenWithAKey() {
        runBlocking { c.apiKeys.save(KEY) }
        val day = LogicalDay.today()
        s = Screen.launch("detail/effort/${day.toEpochDay()}")
        s.until("insight stored") { runBlocking { PageInsights(c).cached("effort:$day") } != null }
        val insight = runBlocking { PageInsights(c).cached("effort:$day") }!!
        s.until("insight shown") { java.util.Collections.indexOfSubList(s.allText(), listOf(insight.title, insight.detail)) >= 0 }
    }
}
