/*
 * Room access to night_log: upsert a night's record, fetch one by date, or list all of them with
 * the newest date first.
 */
package com.braretix.coachsante.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface NightDao {
    @Upsert suspend fun upsert(e: NightLogEntity)
    @Query("SELECT * FROM night_log WHERE date = :date") suspend fun get(date: String): NightLogEntity?
    @Query("SELECT * FROM night_log ORDER BY date DESC") suspend fun recent(): List<NightLogEntity>
}
