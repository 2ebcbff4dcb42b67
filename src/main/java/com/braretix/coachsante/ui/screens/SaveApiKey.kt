/*
 * Stores a new API key, then clears the old test result and leaves editing mode.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.KeyTestResult

suspend fun saveApiKey(
    container: AppContainer,
    key: String,
    resultState: MutableState<KeyTestResult?>,
    editingState: MutableState<Boolean>
) {
    container.apiKeys.save(key)
    // An earlier result belonged to the previous key.
    resultState.value = null
    editingState.value = false
}
