/*
 * Gives every Context one shared Preferences DataStore stored under the name "settings".
 */
package com.braretix.coachsante.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore("settings")
