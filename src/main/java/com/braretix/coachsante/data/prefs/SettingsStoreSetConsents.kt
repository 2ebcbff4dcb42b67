package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/** Enregistre les horodatages de consentement (null = retiré), une clé par dimension. */
internal fun setConsents(
    healthAt: Long?,
    aiAt: Long?,
): suspend (MutablePreferences) -> Unit =
    {
        if (healthAt == null) it.remove(SettingsStore.CONSENT_HEALTH) else it[SettingsStore.CONSENT_HEALTH] = healthAt
        if (aiAt == null) it.remove(SettingsStore.CONSENT_AI) else it[SettingsStore.CONSENT_AI] = aiAt
    }
