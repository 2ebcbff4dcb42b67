package com.braretix.coachsante.cloud

import android.content.Context
import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.stubs.cloud.CloudStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** K2: the iPhone's HealthKit samples, pushed to the backend, pulled once and merged over the Merge app's copies. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppleLinkTest {
    private val server = CloudStandIn()
    private val app: Context = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    @Test fun pullKeepsACursorAndMergeReplacesMergeAppDataSinceTheLink() = runBlocking {
        app.getSharedPreferences(CloudAuth.PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", server.start()).putString("key", server.apiKey).commit()
        val auth = CloudAuth(app)
        auth.signUp("ada@example.org", "secret1").getOrThrow()
        val t0 = 1_780_000_000_000L
        for ((i, bpm) in listOf(61.0, 64.0).withIndex()) {
            server.add("hk_samples", "ada@example.org", buildJsonObject {
                put("uuid", "u$i"); put("type", "hr"); put("start_ms", t0 + i * 60_000L); put("end_ms", t0 + i * 60_000L); put("value", bpm)
            })
        }
        val dir = File(app.filesDir, "k2").apply { mkdirs() }
        val api = CloudApi(auth)
        assertEquals(2, AppleLink.pull(api, dir).count)
        assertEquals(0, AppleLink.pull(api, dir).count)

        val linkedAt = t0 - 3_600_000L
        val local = RawData(hr = listOf(
            HrSample(linkedAt - 60_000L, 70.0, "com.mergecorp.mergeandroid"),   // before the link: kept
            HrSample(t0, 99.0, "com.mergecorp.mergeandroid"),                  // after: replaced by the iPhone's
        ))
        val merged = AppleLink.merge(local, AppleLink.samples(dir, t0, t0 + 120_000L), linkedAt)
        assertEquals(listOf(70.0, 61.0, 64.0), merged.hr.map { it.bpm })
    }

    @Test fun pullTakesTheWholeBatchWhenMoreThanAPageSharesOneInsertTime() = runBlocking {
        app.getSharedPreferences(CloudAuth.PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", server.start()).putString("key", server.apiKey).commit()
        val auth = CloudAuth(app)
        auth.signUp("ada@example.org", "secret1").getOrThrow()
        val t0 = 1_780_000_000_000L
        for (i in 0 until 1500) {
            server.add("hk_samples", "ada@example.org", buildJsonObject {
                put("uuid", "u$i"); put("type", "hr"); put("start_ms", t0 + i * 1_000L); put("end_ms", t0 + i * 1_000L)
                put("value", 60.0); put("inserted_at", "2026-06-01T08:00:00.000000+00:00")
            })
        }
        val dir = File(app.filesDir, "k2-batch").apply { mkdirs() }
        val api = CloudApi(auth)
        assertEquals(1500, AppleLink.pull(api, dir).count)
        assertEquals(0, AppleLink.pull(api, dir).count)
        assertEquals(1500, AppleLink.samples(dir, t0, t0 + 1_500_000L).size)
    }
}
