/*
 * Loads library exercises matching the query held in q into the produced state, after a brief
 * delay.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.LibraryExercise
import kotlinx.coroutines.delay

internal suspend fun ProduceStateScope<List<LibraryExercise>>.copyExerciseSheetResults(
    container: AppContainer,
    q: MutableState<String>,
) {
    // Short debounce before running the search.
    delay(80)
    // Both filter sets are empty, so only the text narrows the results, and at most 80 are kept.
    value = container.exercises.search(q.value, emptySet(), emptySet()).take(80)
}
