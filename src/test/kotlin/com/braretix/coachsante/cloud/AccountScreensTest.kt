package com.braretix.coachsante.cloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.stubs.cloud.CloudStandIn
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.testing.Screen
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** P9/K4 and K3 through the app's screens, the cloud account on the backend stand-in (the app's orbe_cloud setting). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp", shadows = [ShadowHealthConnectClientCompanion::class])
class AccountScreensTest {
    companion object {
        private val server = CloudStandIn()

        /** Before Robolectric creates CoachSanteApp, whose cloud reads its address at start. */
        @BeforeClass @JvmStatic fun startServer() {
            System.setProperty("orbe.cloud.url", server.start())
            System.setProperty("orbe.cloud.key", server.apiKey)
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication() as CoachSanteApp

    /** Before a test saves the AI key (which the keystore encrypts) ahead of the launch. */
    @Before fun keyStore() = FakeAndroidKeyStoreProvider.install()

    @After fun reset() = ShadowHealthConnectClientCompanion.reset()

    /** Clicks the switch on the row of [label]. */
    private fun Screen.toggle(label: String) {
        val row = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
        nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - row.boundsInRoot.center.y) }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the [index]-th text field of the screen. */
    private fun Screen.typeInto(index: Int, value: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    @Test fun applePageFromTheWatchPageCopiesIntoHealthConnectThenRemovesTheCopies() {
        val email = "apple@example.org"
        runBlocking { app.container.cloud.auth.signUp(email, "secret1").getOrThrow() }
        val at = System.currentTimeMillis() - 3_600_000L
        server.add("hk_samples", email, buildJsonObject {
            put("uuid", "r1"); put("type", "rhr"); put("start_ms", at); put("end_ms", at); put("value", 52.0)
        })
        val s = Screen.launch("settings-apple")
        s.click("Apple Watch et compte")
        s.click("Forcer l'actualisation")
        s.until("refresh received") { s.has("1 nouvelles mesures reçues") }

        fun copies() = runBlocking {
            app.container.healthConnect.clientOrNull()!!.readRecords(
                ReadRecordsRequest(RestingHeartRateRecord::class, TimeRangeFilter.before(Instant.now().plusSeconds(60)))
            ).records.filter { AppleHcSync.isCopy(it) }
        }
        s.toggle("Copier dans Health Connect")
        s.until("copied") { s.has("1 mesures copiées.") }
        assertEquals(listOf(52L), copies().map { it.beatsPerMinute })

        s.toggle("Copier dans Health Connect")
        s.until("copies removed") { s.has("copies retirées.") }
        assertEquals(emptyList<Any>(), copies())
    }

    @Test fun emailSignInRegistersThePhoneAndSyncsTheAiKey() {
        val email = "k3@example.org"
        runBlocking {
            CloudAuth(app).signUp(email, "secret1").getOrThrow()
            app.container.apiKeys.save("sk-k3")
        }
        val s = Screen.launch("settings-account")
        s.typeInto(0, email)
        s.typeInto(1, "secret1")
        s.click("Se connecter")
        s.until("signed in") { s.has("Connecté. Tes données sont synchronisées.") }
        assertEquals("android", server.rows("devices", email).single()["kind"]?.jsonPrimitive?.content)
        assertEquals("sk-k3", runBlocking { app.container.cloud.api.rpc("get_ai_key", buildJsonObject { }) }.trim('"'))
    }

    @Test fun signUpThenSignOutComesBackInSignInMode() {
        val s = Screen.launch("settings-account")
        s.click("Créer un compte")
        s.typeInto(0, "i32@example.org")
        s.typeInto(1, "secret1")
        s.typeInto(2, "secret1")
        s.click("Créer mon compte")
        s.until("signed up") { s.has("Compte créé. Tes données sont synchronisées.") }
        s.click("Se déconnecter")
        s.until("signed out") { s.has("PAS DE COMPTE") }
        s.typeInto(1, "secret1")
        s.click("Se connecter")
        s.until("signed in") { s.has("Connecté. Tes données sont synchronisées.") }
    }
}
