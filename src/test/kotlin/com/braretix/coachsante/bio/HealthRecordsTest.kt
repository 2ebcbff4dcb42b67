package com.braretix.coachsante.bio

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Pressure
import com.braretix.coachsante.CoachSanteApp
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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
    private lateinit var s: Screen

    @Before fun setUp() {
        ShadowHealthConnectClientCompanion.reset()
        ShadowHealthConnectClientCompanion.client = fake
        FakeAndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { c.apiKeys.save("sk-ant-test-0123456789") }
        s = Screen.launch("health-records")
        s.until("the page") { s.has("Ajouter un médicament") }
    }

    @After fun tearDown() = ShadowHealthConnectClientCompanion.reset()

    /** Answers the picker that the app opened with [bytes], named [name]. */
    private fun pick(name: String, bytes: ByteArray) {
        val uri = Uri.parse("content://picked/$name")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        shadowOf(s.activity).receiveResult(shadowOf(s.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        s.idle()
    }

    @Test fun aMedicationReadFromItsBoxPhotoIsSavedAndRemindedOnHighPressure() {
        s.click("Ajouter un médicament")
        s.click("Lire la boîte en photo")
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("boite.png", photo.toByteArray())
        // The stand-in is no model: it reads nothing on the photo and says so through the schema's nulls.
        s.until("the box read") { s.has("Ni nom ni dosage lisible") }
        val sent = MessagesApiStandIn.requests.last().toString()
        assertTrue(sent.contains("\"media_type\":\"image/jpeg\"") && sent.contains("boîte"))

        s.type("Nom du médicament", "Amlodipine")
        s.type("Dosage", "5 mg")
        s.click("Au besoin")
        s.click("Tension artérielle")
        s.click("Enregistrer")
        s.until("listed") { s.has("Amlodipine 5 mg") && !s.has("Nouveau médicament") }

        // A high reading just now: the worker's reminder names the declared medication.
        val at = Instant.now().minusSeconds(600)
        runBlocking {
            fake.insertRecords(listOf(BloodPressureRecord(at, ZoneId.systemDefault().rules.getOffset(at), Metadata.manualEntry(),
                Pressure.millimetersOfMercury(172.0), Pressure.millimetersOfMercury(104.0))))
            MedReminder.check(app, c)
        }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { shadowOf(it).contentText.toString().contains("Amlodipine") })

        s.click("Amlodipine 5 mg")
        s.click("Supprimer ce médicament")
        s.until("deleted") { !s.has("Amlodipine") }
        assertTrue(runBlocking { MedicalStore(c.db.kv()).get() }.medications.isEmpty())
    }

    @Test fun aConditionAndADocumentAreAddedSeenAndDeleted() {
        s.click("Ajouter une condition")
        s.click("Allergie ou intolérance")
        s.type("Ce que tu veux noter", "  Pénicilline ")
        s.click("Oui")
        s.click("Enregistrer")
        s.until("condition listed") { s.has("Pénicilline") && s.has("Allergie ou intolérance") && !s.has("Nouvelle condition") }
        assertEquals(true, runBlocking { MedicalStore(c.db.kv()).get() }.conditions.single().diagnosed)
        s.click("Pénicilline")
        s.click("Supprimer cette condition")
        s.until("condition deleted") { !s.has("Pénicilline") }

        s.click("Ajouter un document")
        pick("ordonnance-mars.pdf", "%PDF-1.4 ordonnance".toByteArray())
        s.until("document sheet") { s.has("Nouveau document") }
        s.click("Ordonnance")
        s.click("Enregistrer")
        s.until("document listed") { s.has("ordonnance-mars") && !s.has("Nouveau document") }
        val doc = runBlocking { HealthDocStore(c.db).all() }.single()
        assertEquals(HealthDocKind.PRESCRIPTION, doc.docKind)
        assertEquals("%PDF-1.4 ordonnance", File(doc.path).readText())
        s.click("ordonnance-mars")
        s.click("Supprimer ce document")
        s.until("document deleted") { !s.has("ordonnance-mars") }
        assertFalse(File(doc.path).exists())
    }
}
