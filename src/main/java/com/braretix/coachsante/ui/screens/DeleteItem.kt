/*
 * Removes the journal item with the given id through the repository.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

private suspend fun deleteItem(repo: JournalRepository, itemId: String) {
    repo.delete(itemId)
}
