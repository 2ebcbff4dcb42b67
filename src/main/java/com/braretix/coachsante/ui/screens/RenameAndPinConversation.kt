/*
 * Saves a conversation edit by renaming it when the title is non-blank and differs, then changing
 * the pin only when it differs.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.State
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.ConversationEntity

private suspend fun renameAndPinConversation(
    newTitle: String,
    c: ConversationEntity,
    db: AppDatabase,
    id: String,
    pin: Boolean,
    pinned: State<Set<String>>,
) {
    // The stored title is trimmed, then cut to 80 characters.
    if (newTitle.isNotBlank() && newTitle != c.title) db.conversations().rename(id, newTitle.trim().take(80))
    val shouldPin = pin
    val isPinned = pinned.value.contains(id)
    if (shouldPin != isPinned) IntelligenceThreads.setPinned(db, id, shouldPin)
}
