/*
 * Describes one row of the night_log table, keyed by date text, with nullable onset and alarm
 * times.
 */
package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Date is the primary key, so upserting an existing date overwrites that row.
 */
@Entity(tableName = "night_log")
data class NightLogEntity(
    @PrimaryKey val date: String,
    val bedtimeMs: Long,
    val estimatedOnsetMs: Long? = null,
    val alarmAtMs: Long? = null,
    val mode: String = "",
    val epochsJson: String = "[]",
)
