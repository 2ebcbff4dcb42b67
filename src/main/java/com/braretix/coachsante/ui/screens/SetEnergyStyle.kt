/*
 * Passes the chosen energy style straight to the settings store, adding nothing.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.EnergyStyle

internal suspend fun setEnergyStyle(container: AppContainer, style: EnergyStyle) {
    container.settings.setEnergyStyle(style)
}
