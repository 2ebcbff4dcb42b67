/*
 * Orders elements by their LibraryItem label, handing the string comparison to the supplied
 * comparator.
 */
package com.braretix.coachsante.ui.screens

private class LibraryItemLabelComparator<T>(
    private val comparator: Comparator<in String>,
) : Comparator<T> {
    /**
     * Both arguments must be LibraryItem instances, or the cast throws.
     */
    override fun compare(a: T, b: T): Int =
        comparator.compare(
            (a as com.braretix.coachsante.journal.LibraryItem).label,
            (b as com.braretix.coachsante.journal.LibraryItem).label,
        )
}
