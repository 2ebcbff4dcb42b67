/*
 * One chat message row: an id of 0 lets Room generate the key on insert, and conversationId
 * defaults to "general" both in Kotlin and in the column.
 */
package com.braretix.coachsante.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat")
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val role: String,
    val text: String,
    val createdAt: Long,
    val toolNote: String? = null,
    // Conversation d'origine.
    @ColumnInfo(defaultValue = "general") val conversationId: String = "general"
)
