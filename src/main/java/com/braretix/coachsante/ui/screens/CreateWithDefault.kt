/*
 * Creates a journal entry whose dimension the caller chooses.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

private suspend fun createWithDefault(repo: JournalRepository, label: String, dim: String, sctItem: String) {
    // No emoji argument is passed, unlike in createEntry.
    repo.create(label, dim, sctItem)
}
