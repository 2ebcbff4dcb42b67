package com.braretix.coachsante.cloud

import android.content.Context
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.JournalEntryEntity
import com.braretix.coachsante.stubs.cloud.CloudStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** K1: the database sync between two phones of one account, through CloudSync against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudSyncTest {
    private val server = CloudStandIn()
    private val app: Context = RuntimeEnvironment.getApplication()
    // Two local databases stand for two phones.
    private val phoneA = AppDatabase.open(app, demo = false)
    private val phoneB = AppDatabase.open(app, demo = true)

    @After fun stop() { server.stop(); phoneA.close(); phoneB.close() }

    @Test fun entryWrittenOnOnePhoneReachesTheOtherAndItsDeletionToo() = runBlocking {
        app.getSharedPreferences(CloudAuth.PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", server.start()).putString("key", server.apiKey).commit()
        val auth = CloudAuth(app)
        auth.signUp("ada@example.org", "secret1").getOrThrow()
        val api = CloudApi(auth)
        var imported = emptyMap<String, String>()
        val a = CloudSync(api, File(app.filesDir, "a").apply { mkdirs() }, "android-a", { mapOf("theme" to "dark") })
        val b = CloudSync(api, File(app.filesDir, "b").apply { mkdirs() }, "android-b", { emptyMap() }, { imported = it })

        phoneA.journal().upsertEntry(JournalEntryEntity("2026-12-01", "alcohol", 1))
        assertNull(a.sync(phoneA, firstTime = true).error)
        assertNull(b.sync(phoneB, firstTime = true).error)
        assertEquals(listOf(1), phoneB.journal().entries("2026-12-01").filter { it.defId == "alcohol" }.map { it.value })
        assertEquals("dark", imported["theme"])

        // A row deleted on phone A goes up as a tombstone and is deleted on phone B.
        phoneA.openHelper.writableDatabase.execSQL("DELETE FROM journal_entries WHERE defId = 'alcohol'")
        a.sync(phoneA)
        b.sync(phoneB)
        assertEquals(emptyList<Int>(), phoneB.journal().entries("2026-12-01").filter { it.defId == "alcohol" }.map { it.value })
    }
}
