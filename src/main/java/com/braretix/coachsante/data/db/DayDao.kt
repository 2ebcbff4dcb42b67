/*
 * Stores per-day metrics keyed by date: upsert overwrites dates already present, and all sorts
 * rows by date text.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface DayDao {
    @Upsert suspend fun upsert(items: List<DayMetricsEntity>)

    @Query("SELECT * FROM day_metrics ORDER BY date")
    suspend fun all(): List<DayMetricsEntity>

    @Query("DELETE FROM day_metrics")
    suspend fun clear()
}
