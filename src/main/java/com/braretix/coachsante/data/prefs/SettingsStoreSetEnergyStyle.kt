/*
 * Returns a preferences edit that stores the given energy style's name.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setEnergyStyle(st: EnergyStyle): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.ENERGY_STYLE] = st.name
    }
