/*
 * Declares Room access to the kv table: upsert a JSON row, read it once by key, or watch it
 * change.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Accès à la table clé/valeur JSON. */
@Dao
interface KvDao {
    @Upsert
    suspend fun put(e: KvEntity)

    /**
     * Yields null when no row has that key.
     */
    @Query("SELECT json FROM kv WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Query("SELECT json FROM kv WHERE `key` = :key")
    fun observe(key: String): Flow<String?>
}
