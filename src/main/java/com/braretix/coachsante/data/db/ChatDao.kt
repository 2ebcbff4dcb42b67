/*
 * Reads and writes chat rows, either within one conversation or across all of them. The observe
 * queries emit Flows sorted oldest first, with id breaking ties between equal createdAt values.
 * recent and recentIn return at most n rows picked by highest id, so they come newest first.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    @Query("SELECT * FROM chat WHERE conversationId = :cid ORDER BY createdAt, id")
    fun observeConversation(cid: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM chat ORDER BY createdAt, id")
    fun observe(): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM chat WHERE conversationId = :cid ORDER BY id DESC LIMIT :n")
    suspend fun recentIn(cid: String, n: Int): List<ChatMessageEntity>

    @Query("SELECT * FROM chat ORDER BY id DESC LIMIT :n")
    suspend fun recent(n: Int): List<ChatMessageEntity>

    /** Recherche dans tout l'historique. */
    @Query("SELECT * FROM chat WHERE text LIKE '%' || :q || '%' ORDER BY createdAt DESC")
    suspend fun search(q: String): List<ChatMessageEntity>

    @Insert
    suspend fun insert(m: ChatMessageEntity): Long

    @Query("UPDATE chat SET toolNote = :note WHERE id = :id")
    suspend fun setToolNote(id: Long, note: String)

    @Query("UPDATE chat SET text = :text WHERE id = :id")
    suspend fun updateText(id: Long, text: String)

    @Query("DELETE FROM chat WHERE id = :id")
    suspend fun deleteMessage(id: Long)

    /**
     * Counts messages in the conversation whose text contains marker anywhere. A % or _ inside
     * marker acts as a LIKE wildcard, and SQLite LIKE ignores ASCII case.
     */
    @Query("SELECT COUNT(*) FROM chat WHERE conversationId = :cid AND text LIKE '%' || :marker || '%'")
    suspend fun countMarker(cid: String, marker: String): Int

    @Query("DELETE FROM chat WHERE conversationId = :cid")
    suspend fun clearConversation(cid: String)

    @Query("DELETE FROM chat")
    suspend fun clear()
}
