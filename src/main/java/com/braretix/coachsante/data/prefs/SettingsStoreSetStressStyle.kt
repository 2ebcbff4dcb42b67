/*
 * Returns a preferences edit that stores the given stress style's name.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setStressStyle(st: StressStyle): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.STRESS_STYLE] = st.name
    }
