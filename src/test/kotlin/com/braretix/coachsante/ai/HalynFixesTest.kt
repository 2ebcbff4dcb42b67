package com.braretix.coachsante.ai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.bio.Condition
import com.braretix.coachsante.bio.ConditionKind
import com.braretix.coachsante.bio.HealthDoc
import com.braretix.coachsante.bio.HealthDocKind
import com.braretix.coachsante.bio.HealthDocStore
import com.braretix.coachsante.bio.MedicalStore
import com.braretix.coachsante.bio.Medication
import com.braretix.coachsante.data.prefs.ApiKeyRepository
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.Routes
import com.braretix.coachsante.ui.screens.FirstChatIntro
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Halyn's thread across pages (I12), the health record in the chat (B8), body photos (I14), the key row (I12). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h2000dp")
class HalynFixesTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = MessagesApiStandIn.start()
        @AfterClass @JvmStatic fun down() = MessagesApiStandIn.stop()
        const val KEY = "sk-ant-test-0123456789"
    }

    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private lateinit var s: Screen

    @Before fun setUp() {
        FakeAndroidKeyStoreProvider.install()
        runBlocking { c.apiKeys.save(KEY); FirstChatIntro.markSeen(c.db.kv()) }
    }

    private fun ask(text: String) { s.type("", text); s.click("Envoyer", exact = true) }
    private fun back() { (s.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed(); s.idle() }

    /** With no key, "Réglages de la clé" opens the key page; once saved, Back lands in the same thread. */
    @Test fun backFromTheKeyPageReturnsToTheSameThread() {
        runBlocking { c.apiKeys.delete() }
        s = Screen.launch(Routes.coach("Halyn"))
        s.until("chat") { s.has("Pose ta question") }
        ask("Quelle charge au squat ?")
        s.until("no key") { s.has("Réglages de la clé") }
        s.click("Réglages de la clé")
        // Once the chat has left the screen (the page transition over).
        s.until("key page") { s.has("Clé API (sk-ant") && !s.has("Pose ta question") }
        s.type("Clé API (sk-ant", KEY)
        s.click("Enregistrer")
        s.until("saved") { !s.has("Enregistrer") }
        back()
        s.until("same thread") { s.has("Quelle charge au squat ?") }
        s.click("Réessayer")
        s.until("answered") { s.has("Tu as écrit : « Quelle charge au squat ? »") }
    }

    /** A page's opening question is sent once, neither again on Back from "Dossier" nor into "Nouvelle". */
    @Test fun openingQuestionIsSentOnce() {
        val q = "Que contient mon dossier santé ?"
        s = Screen.launch("health-records")
        s.until("record page") { s.has("Demander à Halyn") }
        s.click("Demander à Halyn")
        s.until("answered") { s.has("Tu as écrit : « $q »") }
        s.click("Dossier", exact = true)
        s.until("record page again") { s.has("Demander à Halyn") && !s.has("Pose ta question") }
        back()
        s.until("same thread") { s.has("Tu as écrit : « $q »") }
        s.click("Nouvelle", exact = true)
        s.until("new thread") { !s.has("Tu as écrit") }
        ask("Et ensuite ?")
        s.until("new thread answered") { s.has("Tu as écrit : « Et ensuite ? »") }
        assertEquals(1, runBlocking { c.db.chat().search(q) }.count { it.role == "user" })
    }

    /** B8: the page recaps what Halyn knows, its question carries the record, and the tool reads the documents. */
    @Test fun healthRecordIsShownSentAndItsDocumentsRead() {
        runBlocking {
            MedicalStore(c.db.kv()).saveMedication(Medication(MedicalStore.newId("med"), "Zolpidem", "10 mg"))
            MedicalStore(c.db.kv()).saveCondition(Condition(MedicalStore.newId("cond"), ConditionKind.ALLERGY, "Pénicilline", diagnosed = true))
            HealthDocStore(c.db).save(HealthDoc("irm", "2026-01-12", HealthDocKind.IMAGING.key, "IRM du genou", "Ménisque interne fissuré",
                listOf("Ligaments croisés intacts"), "application/pdf", "irm.pdf", File(app.filesDir, "irm.pdf").path, 0L))
        }
        s = Screen.launch("health-records")
        // The section label is drawn in capitals.
        s.until("recap") { s.has("CE QUE HALYN SAIT DE TA SANTÉ") && s.has("Dossier de santé (noté par la personne") }
        s.click("Demander à Halyn")
        s.until("record sent") {
            MessagesApiStandIn.requests.toList().any { r -> r["system"].toString().let { "Zolpidem" in it && "Pénicilline" in it && "IRM du genou" in it } }
        }
        s.until("answered") { s.has("Que contient mon dossier santé ?") && s.has("Tu as écrit") }
        ask("get_health_documents")
        s.until("documents read") { s.has("Ménisque interne fissuré") && s.has("Ligaments croisés intacts") }
    }

    /** I14: body photos taken in the guide go with the question but are not kept with the conversation. */
    @Test fun bodyPhotosAreSentButNotStored() {
        s = Screen.launch(Routes.coach("Halyn"))
        s.until("chat") { s.has("Pose ta question") }
        s.click("Joindre", exact = true)
        s.click("Photos du corps", exact = true)
        s.until("guide") { s.has("Prendre les photos") }
        s.click("Prendre les photos")
        val camera = shadowOf(s.activity).nextStartedActivityForResult.intent
        val shot = File(MorphoPhotos.dir(app), (camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))!!.lastPathSegment!!)
        shot.outputStream().use { Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(s.activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        // The second view is cancelled: the sheet closes with the first photo attached.
        shadowOf(s.activity).receiveResult(shadowOf(s.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        s.until("attached") { s.has("Retirer ${shot.name}") }
        s.click("Envoyer", exact = true)
        s.until("sent") { MessagesApiStandIn.requests.toList().any { "\"type\":\"image\"" in it["messages"].toString() } }
        assertTrue(File(app.filesDir, "chat_uploads").walk().none { "corps_" in it.name })
    }

    /** I12: a replaced key shows its own preview on the key row. */
    @Test fun replacedKeyShowsItsPreview() {
        val other = "sk-ant-autre-9876543210"
        s = Screen.launch("intelligence")
        s.until("key row") { s.has(ApiKeyRepository.mask(KEY)) }
        s.click("Clé API")
        s.type("Clé API (sk-ant", other)
        s.click("Enregistrer")
        s.until("new preview") { s.has(ApiKeyRepository.mask(other)) }
    }
}
