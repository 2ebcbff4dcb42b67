package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Métriques journalières déjà calculées (JSON). */
@Entity(tableName = "day_metrics")
data class DayMetricsEntity(
    @PrimaryKey val date: String,
    val json: String,
    val computedAt: Long
)
