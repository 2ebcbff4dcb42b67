/*
 * Creates a journal entry through the repository.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

private suspend fun createEntry(repo: JournalRepository, label: String, sctItem: String, emoji: String) {
    // The dimension argument is always "TRI" here.
    repo.create(label, "TRI", sctItem, emoji)
}
