/*
 * Persists strength preferences by passing them unchanged to the repository's savePrefs.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.StrengthPrefs
import com.braretix.coachsante.strength.StrengthRepository

internal suspend fun saveStrengthPrefs(repository: StrengthRepository, prefs: StrengthPrefs) {
    repository.savePrefs(prefs)
}
