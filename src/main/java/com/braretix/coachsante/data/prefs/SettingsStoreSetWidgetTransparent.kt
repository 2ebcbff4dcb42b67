/*
 * Returns a preferences edit that writes the widget transparency flag under WIDGET_TRANSPARENT.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWidgetTransparent(on: Boolean): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.WIDGET_TRANSPARENT] = on
    }
