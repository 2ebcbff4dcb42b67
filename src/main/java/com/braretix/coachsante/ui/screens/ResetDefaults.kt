/*
 * Forwards a reset of defaults to the journal repository, returning nothing.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

private suspend fun resetDefaults(repo: JournalRepository) {
    repo.resetDefaults()
}
