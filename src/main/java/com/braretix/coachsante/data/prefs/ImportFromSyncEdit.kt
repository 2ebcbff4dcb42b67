/*
 * Builds a DataStore edit that writes synced settings back into typed preference keys. Each wire
 * value starts with a one-letter type tag before its payload. The tag selects the key type, and
 * numbers that fail to parse are skipped.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/** Décode le "t:valeur" vers la bonne clé typée (préserve les types via la convention). */
internal fun importFromSyncEdit(values: Map<String, String>): suspend (MutablePreferences) -> Unit =
    { p ->
        for ((name, wire) in values) {
            // Keys in NOT_SYNCED stay local and are never overwritten by an import.
            if (name in SettingsStore.NOT_SYNCED) continue
            if (wire.length < 2) continue
            // The payload starts after the tag and its separator, so "i:42" gives "42", which is
            // stored under an Int key.
            val v = wire.substring(2)
            // Unknown tags match no branch and are ignored, and 'b' stores true only for "true" in
            // any letter case.
            when (wire[0]) {
                's' -> p[stringPreferencesKey(name)] = v
                'l' -> v.toLongOrNull()?.let { p[longPreferencesKey(name)] = it }
                'd' -> v.toDoubleOrNull()?.let { p[doublePreferencesKey(name)] = it }
                'f' -> v.toFloatOrNull()?.let { p[floatPreferencesKey(name)] = it }
                'i' -> v.toIntOrNull()?.let { p[intPreferencesKey(name)] = it }
                'b' -> p[booleanPreferencesKey(name)] = v.toBoolean()
            }
        }
    }
