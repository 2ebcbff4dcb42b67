/*
 * Deletes a stored program, passing the strength repository to the store, and afterwards clears
 * the shared selected id.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.strength.StrengthRepository

suspend fun deleteProgram(
    store: ProgramStore,
    program: SportProgram,
    repository: StrengthRepository,
    selectedId: MutableState<String?>,
) {
    store.delete(program.id, repository)
    // Cleared only after deletion finishes.
    selectedId.value = null
}
