/*
 * Turns the shared follow flag off when the interaction flow reports a drag starting.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Un glissement manuel coupe l'auto-défilement.
 */
class DragFollowCollector(private val follow: MutableState<Boolean>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Stop and Cancel leave the flag false; nothing here sets it back.
        if (value is DragInteraction.Start) follow.value = false
    }
}
