/*
 * Appends usage rows and returns those whose at is at or after an epoch bound, either once or as a
 * Flow.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UsageDao {
    @Insert
    suspend fun insert(u: UsageEntity)

    @Query("SELECT * FROM usage WHERE at >= :from")
    suspend fun since(from: Long): List<UsageEntity>

    @Query("SELECT * FROM usage WHERE at >= :from")
    fun observeSince(from: Long): Flow<List<UsageEntity>>
}
