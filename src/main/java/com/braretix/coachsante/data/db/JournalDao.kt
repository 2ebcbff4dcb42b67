/*
 * Reads and writes journal question definitions and their dated answers. from is compared as text,
 * so stored dates must use a format whose text order matches date order.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface JournalDao {
    @Query("SELECT * FROM journal_def ORDER BY order_, createdAt")
    suspend fun defs(): List<JournalDefEntity>

    @Query("SELECT * FROM journal_def ORDER BY order_, createdAt")
    fun observeDefs(): Flow<List<JournalDefEntity>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertDefs(d: List<JournalDefEntity>)

    @Query("SELECT * FROM journal_answer WHERE date >= :from ORDER BY date")
    suspend fun entries(from: String): List<JournalEntryEntity>

    @Query("SELECT * FROM journal_answer WHERE date >= :from ORDER BY date")
    fun observeEntries(from: String): Flow<List<JournalEntryEntity>>

    /**
     * REPLACE overwrites an answer that has the same primary key, whereas upsertEntries and
     * upsertDefs keep the existing rows and skip the duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntry(e: JournalEntryEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertEntries(e: List<JournalEntryEntity>)

    /** Réponse brute la plus ancienne de chaque question. */
    @Query("SELECT defId, MIN(date) AS date, raw FROM journal_answer " +
        "WHERE raw IS NOT NULL AND date = (SELECT MIN(date) FROM journal_answer j2 WHERE j2.defId = journal_answer.defId) " +
        "GROUP BY defId")
    /**
     * For each defId, returns one row dated at that question's earliest answer that has a non-null
     * raw. A question whose earliest-dated answers all have a null raw is left out.
     */
    suspend fun firstAnswers(): List<JournalFirstAnswer>

    @Query("DELETE FROM journal_def WHERE id = :id")
    suspend fun deleteDef(id: String)
}
