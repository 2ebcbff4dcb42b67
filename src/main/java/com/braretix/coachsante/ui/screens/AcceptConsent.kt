/*
 * Saves consent with the AI flag read from aiState, then clears the busy flag and calls onNext.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.privacy.Privacy

/** Save the chosen consent and move on. */
internal suspend fun acceptConsent(
    container: AppContainer, aiState: MutableState<Boolean>,
    busyState: MutableState<Boolean>, onNext: () -> Unit,
) {
    Privacy.accept(container, aiState.value)
    // This line runs only if accept returns normally; if it throws, busy stays true and onNext is
    // skipped.
    busyState.value = false
    onNext()
}
