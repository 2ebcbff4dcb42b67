package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.scoring.HrSample

// Tri des échantillons de fréquence cardiaque par horodatage.
class HrSampleTimeComparator<T> : Comparator<HrSample> {
    /**
     * Sorts ascending by time; equal times return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: HrSample, b: HrSample): Int = compareValues(a.time, b.time)
}
