package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.StrengthRepository

/** Supprime la routine puis revient en arrière. */
private suspend fun deleteRoutineAndBack(repo: StrengthRepository, r: Routine, nav: StrengthNav) {
    // Back runs only after deletion returns; a thrown error leaves the screen open.
    repo.deleteRoutine(r.id); nav.back()
}
