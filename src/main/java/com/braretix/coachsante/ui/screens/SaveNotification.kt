/*
 * Stores one notification kind's on/off flag through the container's settings, suspending until
 * that call returns.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.NotifKind

internal suspend fun saveNotification(container: AppContainer, kind: NotifKind, v: Boolean) =
    container.settings.setNotification(kind, v)
