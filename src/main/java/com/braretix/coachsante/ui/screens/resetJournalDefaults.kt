package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

/** Reset the journal items to their defaults. `suspend`: call from a scope. */
suspend fun resetJournalDefaults(repo: JournalRepository) = repo.resetDefaults()
