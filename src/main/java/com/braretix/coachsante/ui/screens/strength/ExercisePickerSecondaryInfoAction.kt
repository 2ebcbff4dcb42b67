/*
 * Holds one exercise and, when called, hands its id to onInfo with no other effect.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.LibraryExercise

private class ExercisePickerSecondaryInfoAction(
    private val onInfo: (String) -> Unit,
    private val e: LibraryExercise,
) : () -> Unit {
    override fun invoke() {
        onInfo(e.id)
    }
}
