/*
 * Returns an edit that saves the done flag; marking it done also clears ONBOARDING_STEP.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setOnboardingDone(done: Boolean): suspend (MutablePreferences) -> Unit =
    {
        it[SettingsStore.ONBOARDING_DONE] = done
        if (done) it.remove(SettingsStore.ONBOARDING_STEP)
    }
