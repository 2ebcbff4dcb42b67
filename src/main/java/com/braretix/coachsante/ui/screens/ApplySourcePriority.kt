/*
 * Suspends while passing the chosen source priority to the container's health setter.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.SourcePriority

suspend fun applySourcePriority(container: AppContainer, newP: SourcePriority) {
    container.health.setSourcePriority(newP)
}
