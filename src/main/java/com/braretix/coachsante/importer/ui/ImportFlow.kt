package com.braretix.coachsante.importer.ui

import androidx.compose.runtime.Composable

/**
 * Point d’entrée du flux d’import.
 */
@Composable
fun ImportFlow(onExit: () -> Unit) {
    // Only delegates to OrbeImportFlow, passing onExit through unchanged.
    OrbeImportFlow(onExit)
}
