/*
 * Stores all health documents as one JSON list under a single key-value row. Each write reads,
 * edits and rewrites the whole list, and every read sorts newest first.
 */
package com.braretix.coachsante.bio

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class HealthDocStore(private val db: AppDatabase) {
    /**
     * Stored entries with fields that HealthDoc lacks still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser: KSerializer<List<HealthDoc>> = ListSerializer(HealthDoc.serializer())

    // Missing or unparsable data yields an empty list; newest documents come first.
    private fun decode(s: String?): List<HealthDoc> =
        (s?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList())
            .sortedByDescending { it.date }

    fun observe(): Flow<List<HealthDoc>> = db.kv().observe(KEY).map { decode(it) }

    suspend fun all(): List<HealthDoc> = decode(db.kv().get(KEY))

    suspend fun save(d: HealthDoc) {
        // Drops any entry with the same id before appending, so saving twice replaces rather than
        // duplicates.
        val list = all().filterNot { it.id == d.id } + d
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, list)))
    }

    suspend fun delete(d: HealthDoc) {
        // A failed file deletion is ignored, and the list entry is still removed.
        runCatching { File(d.path).delete() }
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, all().filterNot { it.id == d.id })))
    }

    companion object { const val KEY = "health_docs" }
}
