package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository
import com.braretix.coachsante.journal.LibraryItem

/** Adds the picked library item to the journal. */
internal suspend fun addLibraryItem(repo: JournalRepository, item: LibraryItem) {
    // Suspends, so callers must launch it from a coroutine rather than call it during composition.
    repo.addFromLibrary(item)
}
