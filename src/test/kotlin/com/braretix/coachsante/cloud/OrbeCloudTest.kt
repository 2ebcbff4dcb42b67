package com.braretix.coachsante.cloud

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.privacy.Privacy
import com.braretix.coachsante.stubs.cloud.CloudStandIn
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account jobs of OrbeCloud as the app builds it (AppContainer.cloud), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrbeCloudTest {
    private val server = CloudStandIn()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val email = "ada@example.org"
    private lateinit var c: AppContainer

    @Before fun setUp() {
        FakeAndroidKeyStoreProvider.install()
        app.getSharedPreferences(CloudAuth.PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", server.start()).putString("key", server.apiKey).commit()
        c = AppContainer(app)
        runBlocking { c.cloud.auth.signUp(email, "secret1").getOrThrow() }
    }

    @After fun stop() { server.stop(); c.db.close() }

    /** K3 + X1: after sign-in the phone registers itself, sends its AI key and publishes its state. */
    @Test fun afterSignInRegistersDeviceAndPublishesSnapshots() = runBlocking {
        c.apiKeys.save("sk-test-123")
        c.cloud.afterSignIn()
        assertEquals("android", server.rows("devices", email).single()["kind"]?.jsonPrimitive?.content)
        assertEquals(setOf("watch", "days"), server.rows("snapshots", email).map { it["kind"]?.jsonPrimitive?.content }.toSet())
        assertEquals("sk-test-123", c.cloud.api.rpc("get_ai_key", buildJsonObject { }).trim('"'))
    }

    /** X2 via the cloud: a pending watch command is run once and marked done. */
    @Test fun pendingWatchCommandIsHandledOnce() = runBlocking {
        server.add("commands", email, buildJsonObject {
            put("source", "watch")
            putJsonObject("data") { put("action", "alarm_set"); put("arg", "NORMAL"); put("num", 405); put("id", "cmd-1") }
        })
        c.cloud.pollCommandsNow()
        assertEquals(405, c.space.alarms.get().minute)
        assertTrue(server.rows("commands", email).all { it["done_at"] != null })
    }

    /** P10: deleting the account removes it from the backend and signs out. */
    @Test fun deleteAccountRemovesRemoteDataAndSession() = runBlocking {
        c.cloud.afterSignIn()
        assertNull(Privacy.deleteAccount(c))
        assertFalse(c.cloud.signedIn)
        assertEquals(emptyList<Any>(), server.rows("devices", email))
        assertFalse(CloudAuth(app).signInWithEmail(email, "secret1").isSuccess)
    }
}
