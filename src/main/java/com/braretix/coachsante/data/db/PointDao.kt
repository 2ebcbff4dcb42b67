package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PointDao {
    // Version courante de chaque point du registre (les versions périmées filtrées).
    @Query("SELECT * FROM registry_points WHERE isCurrent = 1 ORDER BY sourceKey")
    fun observeCurrent(): Flow<List<PointEntity>>

    // Tous les points, versions incluses, pour une clé d'objet donnée, du plus récent au plus ancien.
    @Query("SELECT * FROM registry_points WHERE sourceKey = :key ORDER BY version DESC")
    fun observeVersions(key: String): Flow<List<PointEntity>>

    /**
     * Every version for the key, oldest first, superseded ones included.
     */
    @Query("SELECT * FROM registry_points WHERE sourceKey = :key ORDER BY version")
    suspend fun bySource(key: String): List<PointEntity>

    /**
     * Null when no row has this id; superseded versions are returned too.
     */
    @Query("SELECT * FROM registry_points WHERE id = :id")
    suspend fun get(id: Long): PointEntity?

    // Les `n` points courants les plus récents.
    @Query("SELECT * FROM registry_points WHERE isCurrent = 1 ORDER BY productedAt DESC LIMIT :n")
    suspend fun latest(n: Int): List<PointEntity>

    /**
     * Counts only current versions; superseded versions are not counted.
     */
    @Query("SELECT COUNT(*) FROM registry_points WHERE isCurrent = 1")
    suspend fun count(): Int

    /**
     * Returns the new row id, to pass as newId to supersede.
     */
    @Insert
    suspend fun insert(p: PointEntity): Long

    // La version précédente cesse d'être la version courante et renvoie à la nouvelle.
    @Query("UPDATE registry_points SET isCurrent = 0, supersededBy = :newId WHERE id = :oldId")
    suspend fun supersede(oldId: Long, newId: Long)

    // Marque le point comme périmé ou non.
    @Query("UPDATE registry_points SET isStale = :stale WHERE id = :id")
    suspend fun setStale(id: Long, stale: Boolean)
}
