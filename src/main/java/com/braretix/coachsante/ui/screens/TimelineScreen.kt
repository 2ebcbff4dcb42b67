/*
 * Entry point for a day's timeline screen: it passes every argument unchanged to TimelineOrbe, and
 * each callback defaults to doing nothing.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer
import java.time.LocalDate

/**
 * Écran de la timeline d'une journée, affiché par [TimelineOrbe].
 */
@Composable
fun TimelineScreen(
    container: AppContainer,
    date0: LocalDate,
    onBack: () -> Unit,
    onScore: (dateIso: String, openAt: LocalDate) -> Unit = { _, _ -> },
    onWorkout: (id: String) -> Unit = {},
    onAdd: (LocalDate) -> Unit = {},
) {
    TimelineOrbe(container, date0, onBack, onScore, onWorkout, onAdd)
}
