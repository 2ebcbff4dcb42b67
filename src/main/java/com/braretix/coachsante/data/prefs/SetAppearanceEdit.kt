/*
 * Stores the Appearance by its enum name, so renaming a constant changes the stored value.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppearanceEdit(a: Appearance): suspend (MutablePreferences) -> Unit =
    { p -> p[SettingsStore.APPEARANCE] = a.name }
