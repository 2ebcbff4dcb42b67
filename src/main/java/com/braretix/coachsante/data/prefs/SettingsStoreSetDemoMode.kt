/*
 * Builds a DataStore edit block that stores the demo flag.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDemoMode(on: Boolean): suspend (MutablePreferences) -> Unit =
    { it[SettingsStore.DEMO] = on }
