/*
 * Forwards the whole list of definition rows to the journal repository in one call.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.journal.JournalRepository

/** Persists the edited definitions. */
private suspend fun saveDefs(repo: JournalRepository, rows: List<JournalDefEntity>) {
    repo.saveDefs(rows)
}
