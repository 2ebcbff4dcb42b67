/*
 * Wraps this week's and the previous snapshot, the blood tests and each blood marker's latest
 * dated value; every getter recomputes from these on each access.
 */
package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.bio.BloodTest
import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.BioMarker
import java.time.LocalDate

class BioUi(
    val now: BioSnapshot,
    val prev: BioSnapshot,
    val tests: List<BloodTest>,
    val latestBlood: Map<BloodMarker, Pair<LocalDate, Double>>,
) {
    val bio: BioAgeResult? get() = now.result
    /** Confiance de la semaine (0 sans résultat) et son détail par famille. */
    val confidence: Int get() = bio?.confidence ?: 0
    val confidenceDetail: List<ConfidenceSection> get() = confidenceSections(this)
    /**
     * Fresh means dated within the 365 days before today; a marker with no value counts as stale.
     */
    fun bloodFresh(m: BloodMarker) = latestBlood[m]?.first?.isAfter(LocalDate.now().minusDays(365)) == true
    val missingBlood get() = BloodMarker.entries.count { !bloodFresh(it) }
    val upToDate: Pair<Int, Int> get() {
        // Blood entries in the result are dropped and counted from latestBlood instead, e.g. 2 of
        // 3 others ok plus 1 fresh of 5 blood markers gives 3 to 8.
        val mm = bio?.markers.orEmpty().filter { it.category != BioCategory.BLOOD }
        val ok = mm.count { it.deltaYears != null && it.fresh } +
            BloodMarker.entries.count { bloodFresh(it) }
        return ok to (mm.size + BloodMarker.entries.size)
    }
}
