/*
 * Returns a preferences edit that stores the given widget appearance's name under
 * WIDGET_APPEARANCE.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWidgetAppearance(appearance: WidgetAppearance): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.WIDGET_APPEARANCE] = appearance.name
    }
