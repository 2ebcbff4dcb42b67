/*
 * Forwards the chosen monitor style to the app settings without any other processing or checks.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.MonitorStyle

internal suspend fun setMonitorStyle(container: AppContainer, style: MonitorStyle) {
    container.settings.setMonitorStyle(style)
}
