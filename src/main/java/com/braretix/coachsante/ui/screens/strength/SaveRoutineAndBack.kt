package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.StrengthRepository

/** Enregistre la routine puis revient en arrière. */
private suspend fun saveRoutineAndBack(repo: StrengthRepository, r: Routine, nav: StrengthNav) {
    // Navigation waits for the save to return, so if saving throws, the screen stays.
    repo.saveRoutine(r); nav.back()
}
