package com.braretix.coachsante.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Sync the selected date to the visible week page: keep the weekday of the
 * current selection, but never go past today.
 */
internal class JournalWeekPlatePageCollector(
    private val selected: java.time.LocalDate,
    private val first: java.time.LocalDate,
    private val onSelect: (java.time.LocalDate) -> Unit,
    private val today: java.time.LocalDate,
    private val pages: Int,
) : FlowCollector<Int> {
    /**
     * Only a page change that doesn't match the current selection's page moves the selection, so
     * scrolling to the selected week does nothing.
     */
    override suspend fun emit(page: Int) {
        if (page != journalWeekPlatePageOf(first, pages, selected)) {
            val targetDow = selected.dayOfWeek.value
            // Weekday value runs 1 (Monday) to 7, so a Wednesday on page 2 gives first plus 2
            // weeks plus 2 days.
            val d = first.plusWeeks(page.toLong()).plusDays((targetDow - 1).toLong())
            onSelect(if (d.isAfter(today)) today else d)
        }
    }
}
