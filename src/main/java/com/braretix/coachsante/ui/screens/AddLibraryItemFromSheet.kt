package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository
import com.braretix.coachsante.journal.LibraryItem

/** Adds the library item picked from the sheet to the journal. */
private suspend fun addLibraryItemFromSheet(repo: JournalRepository, item: LibraryItem) {
    // Same repository call as addLibraryItem; only its visibility differs, being private to this
    // file.
    repo.addFromLibrary(item)
}
