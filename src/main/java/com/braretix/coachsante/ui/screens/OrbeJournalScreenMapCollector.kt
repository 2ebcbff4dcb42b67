package com.braretix.coachsante.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** Traduit la valeur lue en niveau 1..3 (2 si absente ou illisible). */
private class OrbeJournalScreenMapCollector<T>(
    private val unsafeFlow: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null or non-numeric string gives 2, "0" gives 1 and "7" gives 3. A value that is not a
        // String makes the cast throw.
        unsafeFlow.emit((value as String?)?.toIntOrNull()?.coerceIn(1, 3) ?: 2)
    }
}
