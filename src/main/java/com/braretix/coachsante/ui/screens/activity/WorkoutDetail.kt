/*
 * Shows a workout's detail screen by passing its container, id and navigation callbacks straight
 * to WorkoutDetailOrbe.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

@Composable
fun WorkoutDetailScreen(container: AppContainer, workoutId: String, nav: WorkoutNav) {
    WorkoutDetailOrbe(container, workoutId, nav)
}
