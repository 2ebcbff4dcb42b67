package com.braretix.coachsante.ui.screens.activity

import java.time.LocalDate

/** Callbacks de navigation d'une fiche de séance. */
class WorkoutNav(
    val back: () -> Unit,
    val editExercises: () -> Unit,
    val exercise: (String) -> Unit,
    val exerciseInSession: ((day: String, workoutId: String, name: String) -> Unit)? = null,
    val effortChart: (java.time.LocalDate) -> Unit,
    val nudge: (String, String) -> Unit,
    val metric: (String) -> Unit = {},
)
