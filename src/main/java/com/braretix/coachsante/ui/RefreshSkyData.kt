package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.refreshSky

/** Recharge la météo. */
private suspend fun refreshSkyData(container: AppContainer) =
    refreshSky(container.space.weather)
