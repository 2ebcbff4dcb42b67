/*
 * Opens the biology confidence screen by passing the container and all three callbacks unchanged
 * to BiologyConfidenceOrbe.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

@Composable
fun BiologyConfidenceScreen(container: AppContainer, onBack: () -> Unit, onAddBlood: () -> Unit, onBloodMarker: (String) -> Unit) {
    BiologyConfidenceOrbe(container, onBack, onAddBlood, onBloodMarker)
}
