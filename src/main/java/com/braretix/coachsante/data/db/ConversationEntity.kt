package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Une conversation du chat. */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val pageKey: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
