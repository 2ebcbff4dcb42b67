/*
 * Turns each emitted value into a level from 1 to 3 and forwards it downstream.
 */
package com.braretix.coachsante.ui.screens

import kotlinx.coroutines.flow.FlowCollector

private class OrbeWakeJournalMapCollector<T>(
    private val unsafeFlow: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null or non-numeric text gives 2; "7" becomes 3, "0" becomes 1.
        val level = (value as String?)?.toIntOrNull()?.coerceIn(1, 3) ?: 2
        unsafeFlow.emit(level)
    }
}
