/*
 * Saves one PointsConfig as JSON in a single key-value row and reads it back either once or as a
 * flow that decodes each emitted value; a missing or unreadable value decodes to a default
 * PointsConfig.
 */
package com.braretix.coachsante.points

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** Stocke la configuration Points (clé KV unique, JSON). */
class PointsConfigStore(private val db: AppDatabase) {
    /**
     * Extra stored fields are skipped on read, and default values are still written on save.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun observe(): Flow<PointsConfig> =
        db.kv().observe(KEY).map { decode(it) }

    suspend fun get(): PointsConfig = decode(db.kv().get(KEY))

    suspend fun save(c: PointsConfig) {
        db.kv().put(KvEntity(KEY, json.encodeToString(PointsConfig.serializer(), c)))
    }

    private fun decode(s: String?): PointsConfig =
        runCatching { s?.let { json.decodeFromString(PointsConfig.serializer(), it) } }.getOrNull()
            ?: PointsConfig()

    companion object { const val KEY = "points_config" }
}
