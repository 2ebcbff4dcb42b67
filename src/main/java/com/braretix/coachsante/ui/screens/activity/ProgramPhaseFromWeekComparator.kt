package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramPhase

/** Ordre des phases par semaine de début. */
internal class ProgramPhaseFromWeekComparator : Comparator<ProgramPhase> {
    /**
     * Equal fromWeek returns 0, so a stable sort keeps their input order.
     */
    override fun compare(a: ProgramPhase, b: ProgramPhase): Int = a.fromWeek.compareTo(b.fromWeek)
}
