package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate

/** Callbacks de navigation de la page Activité. */
class ActivityNav(
    val strength: () -> Unit,
    val live: () -> Unit,
    val summary: (String) -> Unit,
    val routine: (String) -> Unit,
    val detail: (String, LocalDate) -> Unit,
    val muscles: () -> Unit,
    val workout: (String) -> Unit,
    val ask: (String, Boolean) -> Unit,
    /** Contenu composable « Insight », rendu avec le modificateur donné. */
    val insight: @Composable (Modifier) -> Unit,
    val overload: () -> Unit = {},
    val exercises: () -> Unit = {},
    val program: (String?) -> Unit = {},
)
