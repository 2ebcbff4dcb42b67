/*
 * Stores a conversation's pin flag by passing the database, id and flag to
 * IntelligenceThreads.setPinned.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.db.AppDatabase

suspend fun setConversationPinned(db: AppDatabase, id: String, pinned: Boolean) {
    IntelligenceThreads.setPinned(db, id, pinned)
}
