package com.braretix.coachsante.importer.ui

import androidx.compose.runtime.Composable

/**
 * Point d’entrée du flux d’import.
 */
@Composable
fun ImportFlow(onBack: () -> Unit) {
    // Only delegates to OrbeImportFlow, passing onBack through unchanged.
    OrbeImportFlow(onBack)
}
