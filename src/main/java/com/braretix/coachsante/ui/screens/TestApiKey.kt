/*
 * Tests the currently stored API key through the container's claude client and stores the outcome.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.KeyTestResult

suspend fun testApiKey(
    container: AppContainer,
    resultState: MutableState<KeyTestResult?>,
    testingState: MutableState<Boolean>
) {
    resultState.value = container.claude.testKey(container.apiKeys.get())
    // Cleared only after testKey returns.
    testingState.value = false
}
