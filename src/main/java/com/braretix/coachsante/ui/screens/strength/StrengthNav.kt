package com.braretix.coachsante.ui.screens.strength

/** Callbacks de navigation du module musculation. */
class StrengthNav(
    val back: () -> Unit,
    val live: () -> Unit,
    val editRoutine: (String) -> Unit,
    val summary: (String) -> Unit,
    val pickExercise: () -> Unit,
    val overload: () -> Unit = {},
)
