/*
 * Returns an edit storing the on flag under notifKey for this kind.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNotification(
    kind: NotifKind,
    on: Boolean,
): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.notifKey(kind)] = on
    }
