package com.braretix.coachsante.data.db

import androidx.room.Entity

/**
 * Une réponse du journal : valeur de la question [defId] à la date [date].
 */
@Entity(tableName = "journal_entries", primaryKeys = ["date", "defId"])
data class JournalEntryEntity(
    val date: String,
    val defId: String,
    val value: Int,
)
