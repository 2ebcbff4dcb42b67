package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

/** Feuille de progression d'un exercice. */
@Composable
fun ProgressionSheet(container: AppContainer, exerciseId: String, name: String, onDismiss: () -> Unit) =
    OrbeProgressionSheet(container, exerciseId, name, onDismiss)
