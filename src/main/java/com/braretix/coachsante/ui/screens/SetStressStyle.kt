/*
 * Forwards the chosen stress style unchanged to the settings held by the container.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.StressStyle

internal suspend fun setStressStyle(container: AppContainer, style: StressStyle) {
    container.settings.setStressStyle(style)
}
