package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.State
import com.braretix.coachsante.data.db.JournalEntryEntity
import java.time.LocalDate

/** Looks up the displayed value of an item for the given day. */
private fun visible(
    date: LocalDate,
    byDay: Map<String, List<JournalEntryEntity>>,
    never: State<Set<String>>,
): (String) -> Int {
    // Captures the day, entries map and hidden-set state once; each call supplies only the item id
    // to valueOf.
    return { id -> valueOf(date, byDay, never, id) }
}
