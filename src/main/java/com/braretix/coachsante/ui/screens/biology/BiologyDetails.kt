/*
 * Two screen entry points, for a biomarker detail and a blood marker, each forwarding its
 * container, key and navigation callbacks unchanged to the matching Orbe composable.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

@Composable
fun BiomarkerDetailScreen(container: AppContainer, key: String, onBack: () -> Unit, onNudge: (String, String) -> Unit) {
    BiomarkerDetailOrbe(container, key, onBack, onNudge)
}

@Composable
fun BloodMarkerScreen(container: AppContainer, key: String, onBack: () -> Unit, onAdd: () -> Unit, onOpenTest: (String) -> Unit, onNudge: (String, String) -> Unit) {
    BloodMarkerOrbe(container, key, onBack, onAdd, onOpenTest, onNudge)
}
