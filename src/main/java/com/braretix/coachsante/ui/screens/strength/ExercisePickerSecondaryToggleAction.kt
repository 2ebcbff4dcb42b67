/*
 * Flips whether an exercise's id is in the shared selected list. It removes the id when present
 * and appends it otherwise, so repeated calls alternate.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.braretix.coachsante.strength.LibraryExercise

private class ExercisePickerSecondaryToggleAction(
    private val selected: SnapshotStateList<String>,
    private val e: LibraryExercise,
) : () -> Unit {
    override fun invoke() {
        if (e.id in selected) {
            selected.remove(e.id)
        } else {
            selected.add(e.id)
        }
    }
}
