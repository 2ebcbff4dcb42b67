/*
 * Composable entry point for the blood test screen; it delegates everything to BloodTestOrbe and
 * forwards the nullable testId unchanged.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

@Composable
fun BloodTestScreen(container: AppContainer, testId: String?, onBack: () -> Unit) {
    // Fiche prise de sang « Orbe ».
    BloodTestOrbe(container, testId, onBack)
}
