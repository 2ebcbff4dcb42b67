package com.braretix.coachsante.ui.screens.activity

// Left out of the build: a second HrSampleTimeComparator (Comparator<T> with a cast); HrSampleTimeComparator.kt keeps the type-safe Comparator<HrSample>.

import com.braretix.coachsante.scoring.HrSample

/** Trie des échantillons de fréquence cardiaque par instant croissant. */
class HrSampleTimeComparator<T> : Comparator<T> {
    /**
     * Both arguments must be HrSample; any other type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as HrSample).time, (b as HrSample).time)
}
