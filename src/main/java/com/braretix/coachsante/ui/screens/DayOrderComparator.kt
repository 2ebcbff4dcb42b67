package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.prefs.WorkDay

// Trie les jours par numéro.
private class DayOrderComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to WorkDay, so any other element type throws ClassCastException.
     */
    override fun compare(a: T, b: T) = compareValues((a as WorkDay).day, (b as WorkDay).day)
}
