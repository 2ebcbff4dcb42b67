/*
 * Room access to strength sessions and routines: upserts replace any row with the same primary
 * key, and reads come either as one-shot suspend lists or as Flows that emit again whenever the
 * table changes.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StrengthDao {
    /**
     * REPLACE deletes any existing row with the same id and then inserts this one, so saving a
     * session twice leaves a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: StrengthSessionEntity)

    @Query("SELECT * FROM strength_sessions WHERE id = :id")
    suspend fun get(id: String): StrengthSessionEntity?

    @Query("SELECT * FROM strength_sessions WHERE status = 'active' LIMIT 1")
    suspend fun active(): StrengthSessionEntity?

    @Query("SELECT * FROM strength_sessions ORDER BY startedAt DESC")
    fun observeSessions(): Flow<List<StrengthSessionEntity>>

    @Query("SELECT * FROM strength_sessions ORDER BY startedAt DESC")
    suspend fun sessions(): List<StrengthSessionEntity>

    @Query("DELETE FROM strength_sessions WHERE id = :id")
    suspend fun delete(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRoutine(r: RoutineEntity)

    /**
     * Ties in sortOrder fall back to name, e.g. two routines both at 0 are listed alphabetically.
     */
    @Query("SELECT * FROM routines ORDER BY sortOrder, name")
    fun observeRoutines(): Flow<List<RoutineEntity>>

    @Query("SELECT * FROM routines ORDER BY sortOrder, name")
    suspend fun routines(): List<RoutineEntity>

    @Query("DELETE FROM routines WHERE id = :id")
    suspend fun deleteRoutine(id: String)
}
