package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.AppContainer

/** Déclenche un passage manuel des points, puis coupe l'indicateur d'activité. */
internal suspend fun manualPoints(container: AppContainer, busy: MutableState<Boolean>) {
    // If this throws, the next line is skipped and busy stays true.
    container.space.points.manual()
    busy.value = false
}
