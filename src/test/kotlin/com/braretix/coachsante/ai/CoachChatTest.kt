package com.braretix.coachsante.ai

import android.app.Application
import com.braretix.coachsante.calendar.CalendarAccess
import com.braretix.coachsante.data.HealthRepository
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.ChatMessageEntity
import com.braretix.coachsante.data.healthconnect.HealthConnectManager
import com.braretix.coachsante.data.prefs.ApiKeyRepository
import com.braretix.coachsante.data.prefs.KeyStoreCrypto
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.points.PointsConfigStore
import com.braretix.coachsante.strength.ExerciseLibrary
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * I1, I2, I3, I5, I6, I11, I13, I14 and the Réflexion quota: the chat as the app joins it (DataSpace's CoachChat driven by
 * ChatRunner), against the Messages API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoachChatTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = MessagesApiStandIn.start()
        @AfterClass @JvmStatic fun down() = MessagesApiStandIn.stop()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase
    private lateinit var keys: ApiKeyRepository
    private lateinit var strength: StrengthRepository
    private lateinit var chat: CoachChat
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before fun setUp() = runBlocking {
        FakeAndroidKeyStoreProvider.install()
        db = AppDatabase.open(app, demo = false)
        val settings = SettingsStore(app)
        keys = ApiKeyRepository(settings.apiKeySlot, KeyStoreCrypto())
        keys.save("sk-ant-test-0123456789")
        strength = StrengthRepository(db)
        chat = CoachChat(
            db, HealthRepository(HealthConnectManager(app), db, settings, demo = false), ClaudeClient(ClaudeClient.defaultHttp()),
            keys, settings, UsageTracker(db), strength, ExerciseLibrary(app),
            archiveRoot = app.filesDir,
            systemPrompt = { Prompts.CHAT_SYSTEM },
            runMedia = { it },
            runTools = { _, _ -> null },
            calendar = CalendarAccess(app, db.kv()),
            memory = { OrbeFiles(db).memoryContext() },
            notifyChatReply = {},
            exportSteps = { "date;pas" },
        )
    }

    private suspend fun ask(text: String, mode: ChatMode = ChatMode.FAST, attachments: List<CoachChat.Attachment> = emptyList(),
                            conv: String = "c:test", onPending: (ChatRunner.Run) -> Unit = {}): ChatRunner.Run {
        ChatRunner.onPending = onPending
        ChatRunner.start(scope, chat, conv, text, attachments, "accueil", mode, null)
        return withTimeout(20_000) {
            while (ChatRunner.state.value?.busy != false) delay(20)
            ChatRunner.state.value!!
        }
    }

    @Test fun replyStreamsAndIsKeptInTheConversation() = runBlocking {
        val r = ask("Comment était ma nuit ?")
        assertNull(r.error)
        assertTrue(r.answer, r.answer.contains("Comment était ma nuit ?"))
        val sent = MessagesApiStandIn.requests.last()
        assertEquals("true", sent["stream"]!!.jsonPrimitive.content)
        assertTrue(sent["system"].toString().contains("Tu es Halyn"))
        val rows = db.chat().recentIn("c:test", 10).reversed()
        assertEquals(listOf("user", "assistant"), rows.map { it.role })
        assertEquals(r.answer, rows[1].text)
        // The next turn carries the history.
        val again = ask("Et hier ?")
        assertTrue(again.answer, again.answer.contains("3 messages"))
    }

    @Test fun toolCallRunsOnTheAppDataAndTheAnswerUsesItsResult() = runBlocking {
        val r = ask("search_exercises squat")
        assertEquals(listOf("search_exercises"), r.steps)
        assertTrue(r.answer, r.answer.contains("Résultat de l'outil") && r.answer.contains("quat", ignoreCase = true))
    }

    @Test fun writeWaitsForTheUserAndARefusalChangesNothing() = runBlocking {
        strength.saveRoutine(Routine(id = "r1", name = "Haut du corps"))
        var asked: DataChange? = null
        val r = ask("""delete_routine {"id":"r1"}""", onPending = { run -> asked = run.pending?.first; ChatRunner.resolvePending(false) })
        assertEquals("Supprimer une routine", asked?.title)
        assertTrue(r.answer, r.answer.contains("Refusé"))
        assertEquals(listOf("r1"), strength.routines().map { it.id })
    }

    @Test fun attachmentIsSentStoredAndReplayed() = runBlocking {
        val photo = CoachChat.Attachment("dos.jpg", "image/jpeg", byteArrayOf(1, 2, 3))
        val r = ask("Regarde ma posture", attachments = listOf(photo), conv = "c:photo")
        assertTrue(r.answer, r.answer.contains("pièces jointes : image"))
        assertEquals(listOf("dos.jpg"), ChatUploads.entries(app.filesDir, "c:photo").map { it.name })
        // Replayed with the next turn of the same conversation.
        ask("Et de profil ?", conv = "c:photo")
        val first = MessagesApiStandIn.requests.last()["messages"]!!.jsonArray.first().jsonObject
        assertEquals("image", first["content"]!!.jsonArray.first().jsonObject["type"]!!.jsonPrimitive.content)
        // I5: deleting the conversation takes its messages and files with it.
        chat.delete("c:photo")
        assertNull(db.conversations().get("c:photo"))
        assertTrue(db.chat().recentIn("c:photo", 5).isEmpty() && ChatUploads.entries(app.filesDir, "c:photo").isEmpty())
    }

    /** I6: a page's note seeds its thread once, and the question asked there is answered with the note as context. */
    @Test fun seededNoteIsLaidOnceAndGroundsTheQuestion() = runBlocking {
        val note = "Sommeil — Nuits courtes" + IntelligenceThreads.CONTEXT_MARK + "3 nuits sous 6 h"
        val id = IntelligenceThreads.seedNote(db, "bilan", "Bilan", "bilan:1:sommeil", note)
        assertEquals(id, IntelligenceThreads.seedNote(db, "bilan", "Bilan", "bilan:1:sommeil", note))
        assertEquals("Sommeil — Nuits courtes", IntelligenceThreads.visible(db.chat().recentIn(id, 5).single().text))
        val r = ask("Pourquoi ?", conv = id)
        assertNull(r.error)
        val first = MessagesApiStandIn.requests.last()["messages"]!!.jsonArray.single().jsonObject
        assertEquals("user", first["role"]!!.jsonPrimitive.content)
        assertTrue(first.toString().contains("3 nuits sous 6 h"))
    }

    /** I3: a CSV is counted on the device when the model asks, the exact result goes back to it. */
    @Test fun attachedCsvIsQueriedOnTheDevice() = runBlocking {
        val csv = "Année;Date;Statut\n2025;2025-03-01;fait\n2025;2025-03-08;fait\n2026;2026-01-05;fait\n".toByteArray()
        ask("Voici mes séances", attachments = listOf(CoachChat.Attachment("seances.csv", "text/csv", csv)), conv = "c:csv")
        val r = ask("""read_attachment {"name":"seances.csv","group_by":"Année"}""", conv = "c:csv")
        assertTrue(r.answer, r.answer.contains("2025 : 2") && r.answer.contains("2026 : 1") && r.answer.contains("Total : 3"))
    }

    /** I14 and I11: the photos open an analysis thread on Opus whose report lands in Halyn's files. */
    @Test fun morphologyThreadSavesItsReportAmongHalynsFiles() = runBlocking {
        val photos = listOf("face", "profil", "dos").map { CoachChat.Attachment("$it.jpg", "image/jpeg", byteArrayOf(7)) }
        ask(MorphoAnalysis.PHOTOS_TEXT, mode = MorphoAnalysis.MODE, attachments = photos, conv = "c:morpho")
        val sent = MessagesApiStandIn.requests.last()
        assertEquals(MorphoAnalysis.model().id, sent["model"]!!.jsonPrimitive.content)
        assertTrue(sent["tools"].toString().contains(MorphoAnalysis.TOOL_NAME))
        assertEquals(3, sent["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonArray.count { it.jsonObject["type"]!!.jsonPrimitive.content == "image" })
        val r = ask("""save_morpho_report {"content":"# Analyse morphologique\n## En bref\nÉpaules ouvertes."}""", conv = "c:morpho")
        assertTrue(r.answer, r.answer.contains("Épaules ouvertes."))
        val saved = OrbeFiles(db).all().single { it.folder == MorphoAnalysis.FOLDER }
        assertTrue(saved.name.startsWith(MorphoAnalysis.TITLE_PREFIX))
        assertNotNull(MorphoAnalysis.lastAnalysis(db))
    }

    @Test fun badKeyFailsTheTurnWhichCanBeRetried() = runBlocking {
        keys.save("mauvaise-cle")
        val r = ask("Bonjour", conv = "c:key")
        assertEquals(CoachChat.Outcome.InvalidKey, r.error)
        assertTrue(needsRetry(db.chat().recentIn("c:key", 1).single().text))
        val again = chat.takeForRetry("c:key")
        assertEquals("Bonjour", again?.first)
        assertTrue(db.chat().recentIn("c:key", 5).isEmpty())
    }

    @Test fun replyCutByTheNetworkCanBeRetried() = runBlocking {
        db.chat().insert(ChatMessageEntity(role = "user", text = "Bonjour", createdAt = 1L, conversationId = "c:cut"))
        db.chat().insert(ChatMessageEntity(role = "assistant", text = "Bonjour à toi\n\n⚠️ Réponse interrompue (connexion coupée).",
            createdAt = 2L, conversationId = "c:cut"))
        assertEquals("Bonjour", chat.takeForRetry("c:cut")?.first)
        assertTrue(db.chat().recentIn("c:cut", 5).isEmpty())
    }

    @Test fun monthlyCapStopsTheChatBeforeAnyCall() = runBlocking {
        val store = PointsConfigStore(db)
        store.save(store.get().copy(monthlyCapUsd = 0.0))
        val before = MessagesApiStandIn.requests.size
        assertEquals(CoachChat.Outcome.Budget, ask("Bonjour", conv = "c:cap").error)
        assertEquals(before, MessagesApiStandIn.requests.size)
    }

    @Test fun reflexionUsesOpusUntilTheQuotaIsSpent() = runBlocking {
        ask("Analyse ma semaine", mode = ChatMode.REFLEXION, conv = "c:r")
        assertEquals(ClaudeModel.OPUS.id, MessagesApiStandIn.requests.last()["model"]!!.jsonPrimitive.content)
        repeat(ReflexionQuota.LIMIT) { ReflexionQuota.record(db) }
        ask("Et ce mois-ci ?", mode = ChatMode.REFLEXION, conv = "c:r")
        val last = MessagesApiStandIn.requests.last()
        assertEquals(ClaudeModel.SONNET.id, last["model"]!!.jsonPrimitive.content)
        assertNotNull(last["output_config"]!!.jsonObject["effort"])
        assertEquals("medium", last["output_config"]!!.jsonObject["effort"]!!.jsonPrimitive.content)
    }
}
