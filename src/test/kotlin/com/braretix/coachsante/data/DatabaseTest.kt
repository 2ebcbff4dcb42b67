package com.braretix.coachsante.data

import org.robolectric.RuntimeEnvironment
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.ChatMessageEntity
import com.braretix.coachsante.data.db.ConversationEntity
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.db.StrengthSessionEntity
import com.braretix.coachsante.data.db.UsageEntity
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.ui.screens.clearAllTablesAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's Room database as AppDatabase.open builds it, through each generated-style DAO. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DatabaseTest {
    private val db = AppDatabase.open(RuntimeEnvironment.getApplication(), demo = false)

    @After fun close() = db.close()

    @Test fun kvPutReplacesAndReadsBack() = runBlocking {
        db.kv().put(KvEntity("k", "1"))
        db.kv().put(KvEntity("k", "2"))
        assertEquals("2", db.kv().get("k"))
        assertNull(db.kv().get("other"))
    }

    @Test fun chatKeepsConversationsApartNewestFirst() = runBlocking {
        val chat = db.chat()
        val a = chat.insert(ChatMessageEntity(role = "user", text = "bonjour [[x]]", createdAt = 1, conversationId = "a"))
        val b = chat.insert(ChatMessageEntity(role = "assistant", text = "salut", createdAt = 2, conversationId = "a"))
        chat.insert(ChatMessageEntity(role = "user", text = "ailleurs", createdAt = 3, conversationId = "b"))
        assertEquals(listOf(b, a), chat.recentIn("a", 5).map { it.id })
        assertEquals(1, chat.countMarker("a", "[[x]]"))
        chat.setToolNote(a, "note")
        assertEquals("note", chat.observeConversation("a").first().first().toolNote)
        chat.clearConversation("a")
        assertEquals(listOf("ailleurs"), chat.observe().first().map { it.text })
    }

    @Test fun conversationUpsertKeepsTheStoredRow() = runBlocking {
        val dao = db.conversations()
        dao.upsert(ConversationEntity("c1", "Un", createdAt = 1, updatedAt = 1))
        dao.upsert(ConversationEntity("c2", "Deux", createdAt = 2, updatedAt = 2))
        dao.upsert(ConversationEntity("c1", "Ignoré", createdAt = 9, updatedAt = 9))
        dao.touch("c1", 5)
        assertEquals(listOf("c1", "c2"), dao.observe().first().map { it.id })
        assertEquals("Un", dao.get("c1")?.title)
    }

    @Test fun strengthFindsTheActiveSessionAfterReplace() = runBlocking {
        val dao = db.strength()
        dao.upsert(StrengthSessionEntity("s1", startedAt = 10, endedAt = null, status = "active", json = "{}"))
        dao.upsert(StrengthSessionEntity("s1", startedAt = 10, endedAt = 20, status = "done", json = "{}"))
        dao.upsert(StrengthSessionEntity("s2", startedAt = 30, endedAt = null, status = "active", json = "{}"))
        assertEquals("s2", dao.active()?.id)
        assertEquals(listOf(20L, null), dao.sessions().map { it.endedAt }.reversed())
    }

    @Test fun usageSinceIsInclusive() = runBlocking {
        listOf(99L, 100L, 101L).forEach {
            db.usage().insert(UsageEntity(at = it, usage = "chat", model = "m", inputTokens = 1, outputTokens = 2,
                cacheReadTokens = 0, cacheWriteTokens = 0, costMicroUsd = 5))
        }
        assertEquals(setOf(100L, 101L), db.usage().since(100).map { it.at }.toSet())
    }

    /** Called from the main thread, as a screen's coroutine scope does, the action still empties every table. */
    @Test fun clearAllTablesActionWorksFromTheMainThread() = runBlocking {
        FakeAndroidKeyStoreProvider.install()
        val c = AppContainer(RuntimeEnvironment.getApplication())
        c.db.kv().put(KvEntity("k", "1"))
        clearAllTablesAction(c)
        assertNull(c.db.kv().get("k"))
    }
}
