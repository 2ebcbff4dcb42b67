package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer

/** Relance la collecte santé. */
private suspend fun refreshHealth(container: AppContainer) =
    container.health.refresh()
