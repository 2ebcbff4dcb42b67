package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable

import com.braretix.coachsante.AppContainer

/** « Mes exercices » — délègue à [MyExercisesOrbe]. */
@Composable
fun MyExercisesScreen(container: AppContainer, onBack: () -> Unit) =
    MyExercisesOrbe(container, onBack)
