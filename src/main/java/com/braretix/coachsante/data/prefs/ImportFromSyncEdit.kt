package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/** Décode le "t:valeur" vers la bonne clé typée (préserve les types via la convention). */
internal fun importFromSyncEdit(values: Map<String, String>): suspend (MutablePreferences) -> Unit =
    { p ->
        for ((name, wire) in values) {
            // Keys listed in NOT_SYNCED are never overwritten by an import.
            if (name in SettingsStore.NOT_SYNCED) continue
            if (wire.length < 2) continue
            // Drops the type tag and separator, so "l:42" yields "42".
            val v = wire.substring(2)
            // Unknown tags and unparsable numbers are skipped, leaving any existing value
            // unchanged.
            when (wire[0]) {
                's' -> p[PreferencesKeys.stringKey(name)] = v
                'l' -> v.toLongOrNull()?.let { p[PreferencesKeys.longKey(name)] = it }
                'd' -> v.toDoubleOrNull()?.let { p[PreferencesKeys.doubleKey(name)] = it }
                'f' -> v.toFloatOrNull()?.let { p[PreferencesKeys.floatKey(name)] = it }
                'i' -> v.toIntOrNull()?.let { p[PreferencesKeys.intKey(name)] = it }
                'b' -> p[PreferencesKeys.booleanKey(name)] = v.toBoolean()
            }
        }
    }
