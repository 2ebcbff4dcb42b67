package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.flow.StateFlow

/** Écran des exercices d'une séance ; délègue à [WorkoutExercisesOrbe]. */
@Composable
fun WorkoutExercisesScreen(
    container: AppContainer,
    workoutId: String,
    picked: StateFlow<String?>,
    consumePick: () -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit,
) = WorkoutExercisesOrbe(container, workoutId, picked, consumePick, onBack, onSearch)
