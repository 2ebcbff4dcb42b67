package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramPhase

/**
 * Sorts phases by ascending fromWeek; ties compare as 0 and leave their order to the sort.
 */
class ProgramPhaseFromWeekComparator : Comparator<ProgramPhase> {
    override fun compare(a: ProgramPhase, b: ProgramPhase): Int {
        return a.fromWeek.compareTo(b.fromWeek)
    }
}
