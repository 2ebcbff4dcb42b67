/*
 * Room row for a stored point: its text and tags, the source key and modification time it came
 * from, token counts, and a stale flag with an optional id of the row that supersedes it.
 */
package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The three indexes each cover one column, and none is unique, so several rows may share the same
 * sourceKey or day.
 */
@Entity(
    tableName = "points",
    indices = [Index("day"), Index("sourceKey"), Index("stale")],
)
data class PointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,            // PointKind
    val createdAt: Long,
    val title: String,
    val summary: String,
    val adviceJson: String,      // List<String>
    val tagsJson: String,        // List<String>
    val sourceKey: String,       // idempotence
    val sourceModified: Long,    // mtime/epoch de la source lors de l'analyse
    val stale: Boolean = false,
    val supersededBy: Long? = null,
    val model: String = "",
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val day: String = "",        // yyyy-MM-dd (repere)
)
