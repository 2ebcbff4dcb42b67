package com.braretix.coachsante.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.widget.OrbeWidgets
import kotlinx.coroutines.delay

/**
 * Humeur du compagnon à l'accueil : celle que [OrbeWidgets.mood] tire de l'état santé et de
 * l'heure, recalculée à chaque nouvel état et chaque minute.
 */
@Composable
fun rememberCompanionMood(container: AppContainer): BuddyMood {
    val state = container.health.state.collectAsState()
    val mood = remember { mutableStateOf(OrbeWidgets.mood(container)) }
    LaunchedEffect(state.value) {
        while (true) {
            mood.value = OrbeWidgets.mood(container)
            delay(60_000L)
        }
    }
    return mood.value
}
