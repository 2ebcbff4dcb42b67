/*
 * Returns a preferences edit that stores the monitor style's name under MONITOR_STYLE.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMonitorStyle(st: MonitorStyle): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.MONITOR_STYLE] = st.name
    }
