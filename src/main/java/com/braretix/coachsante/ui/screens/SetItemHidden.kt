package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.journal.JournalRepository

/** Hides the item when it should not be shown, and shows it otherwise. */
internal suspend fun setItemHidden(repo: JournalRepository, itemId: String, visible: Boolean) {
    // Inverts the flag: callers pass visible, the repository takes hidden, so true unhides the
    // item.
    repo.setHidden(itemId, !visible)
}
