/*
 * Orders elements by their AddChoice label through the supplied string comparator.
 */
package com.braretix.coachsante.ui.screens

private class AddChoiceLabelComparator<T>(
    private val comparator: Comparator<in String>,
) : Comparator<T> {
    /**
     * Every element must be an AddChoice, or the cast throws.
     */
    override fun compare(a: T, b: T): Int =
        comparator.compare((a as AddChoice).label, (b as AddChoice).label)
}
