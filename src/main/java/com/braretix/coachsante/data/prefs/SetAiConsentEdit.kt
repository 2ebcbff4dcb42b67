package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

// Pose la date du consentement IA, ou la retire si null.
internal fun setAiConsentEdit(at: Long?): suspend (MutablePreferences) -> Unit = { p ->
    if (at == null) p.remove(SettingsStore.CONSENT_AI) else p[SettingsStore.CONSENT_AI] = at
}
