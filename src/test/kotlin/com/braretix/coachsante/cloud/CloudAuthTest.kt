package com.braretix.coachsante.cloud

import android.content.Context
import android.net.Uri
import com.braretix.coachsante.stubs.cloud.CloudStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** P8: account sign-up, sign-in, sign-out against the backend stand-in, through CloudAuth and CloudApi. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudAuthTest {
    private val server = CloudStandIn()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun point() {
        val url = server.start()
        app.getSharedPreferences(CloudAuth.PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", url).putString("key", server.apiKey).commit()
    }

    @After fun stop() = server.stop()

    @Test fun signUpSignOutAndSignInWithWrongThenRightPassword() = runBlocking {
        val auth = CloudAuth(app)
        assertTrue(auth.configured)
        assertTrue(auth.signUp("ada@example.org", "secret1").getOrThrow())
        assertTrue(auth.isSignedIn)
        // The session is kept in the setting, so a new CloudAuth (next start) is still signed in.
        val api = CloudApi(CloudAuth(app))
        api.upsert("devices", listOf(buildJsonObject { put("id", "android-x"); put("kind", "android") }), "user_id,id")
        api.upsert("devices", listOf(buildJsonObject { put("id", "android-x"); put("name", "Pixel") }), "user_id,id")
        val rows = api.select("devices", "select=id,kind,name&id=eq.android-x")
        assertEquals(1, rows.size)
        assertEquals("Pixel", rows[0].jsonObject["name"]?.jsonPrimitive?.content)
        api.rpc("set_ai_key", buildJsonObject { put("v", "sk-1") })
        assertEquals(JsonPrimitive("sk-1").toString(), api.rpc("get_ai_key", JsonObject(emptyMap())))

        auth.signOut()
        assertFalse(auth.isSignedIn)
        val wrong = auth.signInWithEmail("ada@example.org", "nope")
        assertEquals("Invalid login credentials", wrong.exceptionOrNull()?.message)
        assertFalse(auth.isSignedIn)
        assertEquals("ada@example.org", auth.signInWithEmail("ada@example.org", "secret1").getOrThrow().email)
        assertTrue(auth.token() != null)
    }

    @Test fun googleBrowserPathCompletesOnReturnUri() = runBlocking {
        val auth = CloudAuth(app)
        assertFalse(auth.googleNative(app))
        val uri = auth.googleUri()
        assertEquals("google", uri.getQueryParameter("provider"))
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(uri.toString()).build()).execute().use { it.header("Location")!! }
        assertTrue(back.startsWith(CloudAuth.REDIRECT))
        val s = auth.completeOAuth(Uri.parse(back))
        assertEquals(CloudStandIn.GOOGLE_EMAIL, s.email)
        assertTrue(auth.isSignedIn)
    }
}
