/*
 * Persists the chosen appearance through the container's settings store, suspending until the
 * write returns.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.Appearance

internal suspend fun saveAppearance(container: AppContainer, appearance: Appearance) =
    container.settings.setAppearance(appearance)
