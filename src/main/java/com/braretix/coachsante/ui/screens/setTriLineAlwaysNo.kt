package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.JournalDefEntity
import com.braretix.coachsante.journal.JournalRepository

/** Turn the always-no flag of a tri-state line on or off. */
suspend fun setTriLineAlwaysNo(repo: JournalRepository, def: JournalDefEntity, on: Boolean) =
    repo.setAlwaysNo(def.id, on)
