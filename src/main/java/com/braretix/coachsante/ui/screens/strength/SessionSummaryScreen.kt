package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

/** Résumé post-séance. */
@Composable
fun SessionSummaryScreen(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onExercise: ((String, String, String) -> Unit)? = null,
) = SessionSummaryOrbe(container, id, onBack, onExercise)
