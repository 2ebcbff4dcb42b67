package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Consommation Claude, persistee par appel pour le suivi de depense. */
@Entity(tableName = "usage")
data class UsageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val usage: String,           // UsageKind
    val model: String,
    val inputTokens: Int,
    val outputTokens: Int,
    val cacheReadTokens: Int,
    val cacheWriteTokens: Int,
    val costMicroUsd: Long,
)
