/*
 * Returns a preferences edit storing the model's name under the key that modelKey gives for this
 * usage.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

import com.braretix.coachsante.ai.ClaudeModel
import com.braretix.coachsante.ai.ModelUsage

internal fun setModel(
    usage: ModelUsage,
    model: ClaudeModel,
): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.modelKey(usage)] = model.name
    }
