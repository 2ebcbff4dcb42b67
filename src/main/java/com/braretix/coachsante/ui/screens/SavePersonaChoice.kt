/*
 * Saves the chosen persona, secondary touch and dose to the store, refreshes the widgets,
 * publishes through the wear bridge outside demo mode, then navigates back.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceStore
import com.braretix.coachsante.ai.MixDose
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.wear.WearBridge
import com.braretix.coachsante.widget.OrbeWidgets
import kotlinx.coroutines.launch

suspend fun savePersonaChoice(
    store: IntelligenceStore,
    chosen: Persona,
    touch: Persona?,
    chosenDose: MixDose,
    context: Context,
    container: AppContainer,
    onBack: () -> Unit
) {
    val current = store.get()
    // copy keeps every other stored field unchanged.
    store.save(current.copy(persona = chosen, secondary = touch, dose = chosenDose))
    OrbeWidgets.setPersona(chosen)
    OrbeWidgets.updateAll(context)
    // Launched on the container scope, so onBack runs without waiting for publishing, and any
    // failure is dropped.
    if (!container.demo) container.scope.launch { runCatching { WearBridge.publish(container) } }
    onBack()
}
