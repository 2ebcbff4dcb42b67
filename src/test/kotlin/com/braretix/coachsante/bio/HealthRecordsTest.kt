package com.braretix.coachsante.bio

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Pressure
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.notify.MedReminder
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import com.braretix.coachsante.testing.Screen
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** B8, B9 and B11 from the health-records page: medications, conditions and documents added, seen and deleted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClientCompanion::class], qualifiers = "w360dp-h2000dp")
class HealthRecordsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = MessagesApiStandIn.start()
        @AfterClass @JvmStatic fun down() = MessagesApiStandIn.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication() as CoachSanteApp
    private val c get() = app.container
    private val fake = FakeHealthConnectClient()
    private lateinit var activity: Activity
    private lateinit var s: Screen

    @Before fun setUp() {
        ShadowHealthConnectClientCompanion.reset()
        ShadowHealthConnectClientCompanion.client = fake
        FakeAndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Screen.resetCompose()
        ShadowChoreographer.setPaused(true)
        runBlocking { c.settings.setOnboardingDone(true); c.apiKeys.save("sk-ant-test-0123456789") }
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "health-records")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        s = Screen(activity)
        until("the page") { has("Ajouter un médicament") }
    }

    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    // The sheets are dialogs: their windows are read beside the activity's.
    private fun nodes(): List<SemanticsNode> = buildList<ViewRootForTest> {
        fun walk(v: View) { if (v is ViewRootForTest) add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        (listOf(activity.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! }).forEach { walk(it.decorView) }
    }.onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun has(text: String) = nodes().any { n -> texts(n).any { it.contains(text) } }

    private fun click(text: String) {
        val node = nodes().lastOrNull { n -> texts(n).any { it.contains(text) } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no clickable '$text' in ${nodes().flatMap(::texts)}")
        check(node.config[SemanticsActions.OnClick].action!!()); s.idle()
    }

    private fun type(label: String, value: String) {
        val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && texts(n).any { it.contains(label) } }
        check(node.config[SemanticsActions.SetText].action!!(AnnotatedString(value))); s.idle()
    }

    /** Runs frames until [ok]: the stores and the stand-in answer on their own threads. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; screen ${nodes().flatMap(::texts)}" }
            s.idle(); Thread.sleep(20)
        }
    }

    /** Answers the picker that the app opened with [bytes], named [name]. */
    private fun pick(name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://picked/$name")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        s.idle()
    }

    @Test fun aMedicationReadFromItsBoxPhotoIsSavedAndRemindedOnHighPressure() {
        click("Ajouter un médicament")
        click("Lire la boîte en photo")
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("boite.png", photo.toByteArray())
        // The stand-in is no model: it reads nothing on the photo and says so through the schema's nulls.
        until("the box read") { has("Ni nom ni dosage lisible") }
        val sent = MessagesApiStandIn.requests.last().toString()
        assertTrue(sent.contains("\"media_type\":\"image/jpeg\"") && sent.contains("boîte"))

        type("Nom du médicament", "Amlodipine")
        type("Dosage", "5 mg")
        click("Au besoin")
        click("Tension artérielle")
        click("Enregistrer")
        until("listed") { has("Amlodipine 5 mg") && !has("Nouveau médicament") }

        // A high reading just now: the worker's reminder names the declared medication.
        val at = Instant.now().minusSeconds(600)
        runBlocking {
            fake.insertRecords(listOf(BloodPressureRecord(at, ZoneId.systemDefault().rules.getOffset(at), Metadata.manualEntry(),
                Pressure.millimetersOfMercury(172.0), Pressure.millimetersOfMercury(104.0))))
            MedReminder.check(app, c)
        }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { shadowOf(it).contentText.toString().contains("Amlodipine") })

        click("Amlodipine 5 mg")
        click("Supprimer ce médicament")
        until("deleted") { !has("Amlodipine") }
        assertTrue(runBlocking { MedicalStore(c.db.kv()).get() }.medications.isEmpty())
    }

    @Test fun aConditionAndADocumentAreAddedSeenAndDeleted() {
        click("Ajouter une condition")
        click("Allergie ou intolérance")
        type("Ce que tu veux noter", "  Pénicilline ")
        click("Oui")
        click("Enregistrer")
        until("condition listed") { has("Pénicilline") && has("Allergie ou intolérance") && !has("Nouvelle condition") }
        assertEquals(true, runBlocking { MedicalStore(c.db.kv()).get() }.conditions.single().diagnosed)
        click("Pénicilline")
        click("Supprimer cette condition")
        until("condition deleted") { !has("Pénicilline") }

        click("Ajouter un document")
        pick("ordonnance-mars.pdf", "%PDF-1.4 ordonnance".toByteArray())
        until("document sheet") { has("Nouveau document") }
        click("Ordonnance")
        click("Enregistrer")
        until("document listed") { has("ordonnance-mars") && !has("Nouveau document") }
        val doc = runBlocking { HealthDocStore(c.db).all() }.single()
        assertEquals(HealthDocKind.PRESCRIPTION, doc.docKind)
        assertEquals("%PDF-1.4 ordonnance", File(doc.path).readText())
        click("ordonnance-mars")
        click("Supprimer ce document")
        until("document deleted") { !has("ordonnance-mars") }
        assertFalse(File(doc.path).exists())
    }
}
