package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.AppDatabase

/** IDs des conversations dont un message correspond à la recherche. */
internal suspend fun searchConversationIds(db: AppDatabase, q: String): Set<String> =
    db.chat().search(q).map { it.conversationId }.toSet()
