/*
 * Shows the alarm screen by passing the container and back callback to AlarmOrbe.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

/** Écran « Alarme ». */
@Composable
fun AlarmScreen(container: AppContainer, onBack: () -> Unit) {
    AlarmOrbe(container, onBack)
}
