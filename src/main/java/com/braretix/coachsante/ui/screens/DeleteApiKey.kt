/*
 * Deletes the stored API key and clears the shown key-test result.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.KeyTestResult

suspend fun deleteApiKey(
    container: AppContainer,
    resultState: MutableState<KeyTestResult?>
) {
    container.apiKeys.delete()
    // Skipped if delete throws.
    resultState.value = null
}
