/*
 * Edit lambda for DataStore.edit that removes every stored preference at once.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal val clearAllEdit: suspend (MutablePreferences) -> Unit = { p -> p.clear() }
