package com.braretix.coachsante.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.braretix.coachsante.ai.ClaudeModel
import com.braretix.coachsante.ai.ModelUsage
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Miroir simplifié d'un observable de préférences — tout l'état non-secret, réactif. */
data class AppSettings(
    val onboardingDone: Boolean = false,
    val models: Map<ModelUsage, ClaudeModel> = ModelUsage.entries.associateWith { it.default },
    val profile: Profile = Profile(),
    val demoMode: Boolean = false,
    val appearance: Appearance = Appearance.SYSTEM,
    val widgetAppearance: WidgetAppearance = WidgetAppearance.SYSTEM,
    val widgetTransparent: Boolean = false,
    val monitorStyle: MonitorStyle = MonitorStyle.TREND,
    val stressStyle: StressStyle = StressStyle.WAVE,
    val energyStyle: EnergyStyle = EnergyStyle.ORB,
    val notifs: NotifPrefs = NotifPrefs(),
    /** Étape d'onboarding atteinte (id) pour reprendre où l'on s'était arrêté ; null = aucune. */
    val onboardingStep: String? = null,
    /** Montre principale choisie ; null = aucune. */
    val primaryWatch: String? = null,
    /** Consentement santé — horodatage, null = pas encore donné. */
    val consentHealthAt: Long? = null,
    /** Consentement IA — horodatage, null = pas encore donné. */
    val consentAiAt: Long? = null
)

/**
 * Réglages (DataStore Preferences), exposés comme Flow réactif.
 * La clé API n'y est conservée que sous forme chiffrée (api_key_enc).
 */
class SettingsStore(private val context: Context) {

    // Each missing key falls back to a default. For notifications, only an explicit false disables
    // a kind, so an absent key counts as enabled.
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { toSettings(it) }

    /** Le DataStore des réglages. */
    internal val ds get() = context.settingsDataStore

    /** Décodeur JSON des réglages. */
    val gson = Gson()

    internal fun toSettings(p: Preferences): AppSettings =
        AppSettings(
            onboardingDone = p[ONBOARDING_DONE] ?: false,
            onboardingStep = p[ONBOARDING_STEP],
            primaryWatch = p[PRIMARY_WATCH],
            consentHealthAt = p[CONSENT_HEALTH],
            consentAiAt = p[CONSENT_AI],
            demoMode = p[DEMO] ?: false,
            appearance = Appearance.parse(p[APPEARANCE]),
            widgetAppearance = WidgetAppearance.parse(p[WIDGET_APPEARANCE]),
            widgetTransparent = p[WIDGET_TRANSPARENT] ?: false,
            monitorStyle = MonitorStyle.parse(p[MONITOR_STYLE]),
            stressStyle = StressStyle.parse(p[STRESS_STYLE]),
            energyStyle = EnergyStyle.parse(p[ENERGY_STYLE]),
            notifs = NotifPrefs(NotifKind.entries.filter { p[notifKey(it)] == false }.toSet()),
            models = ModelUsage.entries.associateWith { u ->
                p[modelKey(u)]?.let { s -> ClaudeModel.entries.firstOrNull { it.name == s } } ?: u.default
            },
            profile = run {
                // Âge issu de la date de naissance : si on la connaît (et qu'elle est lisible),
                // l'âge est calculé à chaque lecture. Sinon l'âge saisi à la main fait foi.
                val ageFromBirth = p[BIRTH_DATE]?.let {
                    // An unparsable birth date yields null, and the manually entered age is used
                    // instead. Period counts whole years, so the age only goes up on the birthday
                    // itself.
                    runCatching { java.time.Period.between(java.time.LocalDate.parse(it), java.time.LocalDate.now()).years }.getOrNull()
                }
                Profile(
                    age = ageFromBirth ?: p[AGE],
                    sex = p[SEX]?.let { s -> Sex.entries.firstOrNull { it.name == s } } ?: Sex.UNSPECIFIED,
                    heightCm = p[HEIGHT],
                    weightKgManual = p[WEIGHT],
                    hrMaxManual = p[HR_MAX],
                    sleepNeedMinutes = p[SLEEP_NEED],
                    firstName = p[FIRST_NAME],
                    birthDate = p[BIRTH_DATE],
                    photoPath = p[PHOTO],
                    relationship = p[RELATIONSHIP],
                    relationshipSince = p[RELATIONSHIP_SINCE],
                    relationshipDifficulty = p[RELATIONSHIP_DIFF]?.toIntOrNull(),
                    // Absent = zones par défaut ; "auto" = zones calculées (null).
                    hrZonesBpm = when (val raw = p[HR_ZONES]) {
                        // Absent means the key was never saved, so the default zones apply. "auto"
                        // and any list that fails validZones both give null, meaning computed
                        // zones. Non-numeric items are dropped before validation, so "100, x,140"
                        // is checked as [100, 140].
                        null -> Profile.DEFAULT_ZONES
                        "auto" -> null
                        else -> raw.split(',').mapNotNull { it.trim().toIntOrNull() }.takeIf { Profile.validZones(it) }
                    },
                    cycleTracking = p[CYCLE] ?: false
                )
            },
        )

    /** Emplacement de la clé API chiffrée (api_key_enc). */
    val apiKeySlot: BlobSlot = object : BlobSlot {
        override val value: Flow<String?> = context.settingsDataStore.data.map { it[API_KEY_ENC] }

        // This reads one snapshot and returns null when no key has been stored.
        override suspend fun read(): String? = context.settingsDataStore.data.first()[API_KEY_ENC]

        override suspend fun write(value: String?) {
            // Null removes the key instead of storing an empty value.
            context.settingsDataStore.edit { it.putOrRemoveStr(API_KEY_ENC, value) }
        }
    }

    suspend fun current(): AppSettings = settings.first()

    suspend fun setOnboardingDone(done: Boolean) = context.settingsDataStore.edit { it[ONBOARDING_DONE] = done }

    suspend fun setOnboardingStep(step: String?) =
        context.settingsDataStore.edit { it.putOrRemoveStr(ONBOARDING_STEP, step) }

    suspend fun setConsents(healthAt: Long?, aiAt: Long?) = context.settingsDataStore.edit {
        // Each timestamp is handled on its own: null removes that consent, and a value records it.
        healthAt?.let { t -> it[CONSENT_HEALTH] = t } ?: it.remove(CONSENT_HEALTH)
        aiAt?.let { t -> it[CONSENT_AI] = t } ?: it.remove(CONSENT_AI)
    }

    /** Consentement IA : horodaté à l'acceptation, retiré quand null. */
    suspend fun setAiConsent(at: Long?) = context.settingsDataStore.edit {
        at?.let { t -> it[CONSENT_AI] = t } ?: it.remove(CONSENT_AI)
    }

    // « Supprimer mes données » : efface toutes les préférences.
    suspend fun clearAll() = context.settingsDataStore.edit { it.clear() }

    suspend fun setPrimaryWatch(watch: String?) =
        context.settingsDataStore.edit { it.putOrRemoveStr(PRIMARY_WATCH, watch) }

    suspend fun setDemoMode(on: Boolean) = context.settingsDataStore.edit { it[DEMO] = on }

    suspend fun setAppearance(a: Appearance) = context.settingsDataStore.edit { it[APPEARANCE] = a.name }

    suspend fun setWidgetAppearance(a: WidgetAppearance) = context.settingsDataStore.edit { it[WIDGET_APPEARANCE] = a.name }

    suspend fun setWidgetTransparent(on: Boolean) =
        context.settingsDataStore.edit { it[WIDGET_TRANSPARENT] = on }

    suspend fun setMonitorStyle(st: MonitorStyle) =
        context.settingsDataStore.edit { it[MONITOR_STYLE] = st.name }

    suspend fun setStressStyle(st: StressStyle) =
        context.settingsDataStore.edit { it[STRESS_STYLE] = st.name }

    suspend fun setEnergyStyle(st: EnergyStyle) =
        context.settingsDataStore.edit { it[ENERGY_STYLE] = st.name }

    suspend fun setNotification(kind: NotifKind, on: Boolean) =
        context.settingsDataStore.edit { it[notifKey(kind)] = on }

    suspend fun setModel(usage: ModelUsage, model: ClaudeModel) =
        context.settingsDataStore.edit { it[modelKey(usage)] = model.name }

    suspend fun setProfile(p: Profile) = context.settingsDataStore.edit {
        // Un champ null est retiré (DataStore ne stocke pas de null).
        it.putOrRemove(AGE, p.age)
        // Sex is always written, so after a save it no longer falls back to UNSPECIFIED through
        // absence.
        it[SEX] = p.sex.name
        it.putOrRemove(HEIGHT, p.heightCm)
        // Weight is a Double, so the Int-only putOrRemove helper does not apply.
        p.weightKgManual?.let { w -> it[WEIGHT] = w } ?: it.remove(WEIGHT)
        it.putOrRemove(HR_MAX, p.hrMaxManual)
        it.putOrRemove(SLEEP_NEED, p.sleepNeedMinutes)
        // The first name is trimmed, and a blank one is removed rather than stored empty.
        it.putOrRemoveStr(FIRST_NAME, p.firstName?.trim()?.takeIf(String::isNotBlank))
        it.putOrRemoveStr(BIRTH_DATE, p.birthDate)
        it.putOrRemoveStr(PHOTO, p.photoPath)
        it.putOrRemoveStr(RELATIONSHIP, p.relationship)
        it.putOrRemoveStr(RELATIONSHIP_SINCE, p.relationshipSince)
        // This is stored as text, and on read toIntOrNull turns a non-numeric value into null.
        it.putOrRemoveStr(RELATIONSHIP_DIFF, p.relationshipDifficulty?.toString())
        it[CYCLE] = p.cycleTracking
        // Null or invalid zones are written as "auto", so once a profile is saved this key is
        // never absent and DEFAULT_ZONES no longer apply.
        it[HR_ZONES] = p.hrZonesBpm?.takeIf { z -> Profile.validZones(z) }?.joinToString(",") ?: "auto"
    }

    private fun MutablePreferences.putOrRemove(key: Preferences.Key<Int>, v: Int?) {
        if (v == null) remove(key) else set(key, v)
    }
    private fun MutablePreferences.putOrRemoveStr(key: Preferences.Key<String>, v: String?) {
        if (v == null) remove(key) else set(key, v)
    }

    /**
     * Export de la config pour la synchronisation. Chaque réglage est préfixé par son TYPE
     * (`s:` `i:` `d:` `l:` `f:` `b:`) pour que l'import le remette tel quel — sinon une String « 4 »
     * serait réécrite Int et la lecture serait cassée. La clé API, la photo de profil, le mode démo,
     * l'onboarding et les consentements NE traversent PAS — ils restent propres à l'appareil.
     */
    suspend fun exportForSync(): Map<String, String> {
        // This takes one snapshot of the raw preferences, before any mapping to AppSettings.
        val p = context.settingsDataStore.data.first().asMap()
        return p.mapNotNull { (key, value) ->
            if (key.name in NOT_SYNCED) return@mapNotNull null
            // Any stored type other than these six is left out of the export.
            val pref = when (value) {
                is Boolean -> "b:"; is Int -> "i:"; is Double -> "d:"; is Long -> "l:"; is Float -> "f:"; is String -> "s:"
                else -> return@mapNotNull null
            }
            // Values are written with toString, which the matching to…OrNull parser in
            // importFromSync reads back.
            key.name to "$pref$value"
        }.toMap()
    }

    /**
     * Réimporte un jeu de réglages. Cast selon le préfixe → un réglage est réécrit avec le type
     * qu'il avait ailleurs. Fusion : on n'écrase que ce que l'autre appareil fournit.
     */
    suspend fun importFromSync(values: Map<String, String>) = context.settingsDataStore.edit { prefs ->
        for ((name, raw) in values) {
            // This is checked on import too, so a device-local key arriving from another device
            // never overwrites the local one. Keys missing from values are left as they are, and
            // nothing is removed here.
            if (name in NOT_SYNCED) continue
            // The first two characters select the type and the rest is the value, so "i:4" is
            // restored as Int 4. An unknown prefix matches no branch and the entry is skipped. An
            // unparsable value is skipped through continue.
            val pref = raw.take(2); val v = raw.substring(2)
            when (pref) {
                "b:" -> prefs[booleanPreferencesKey(name)] = v.toBooleanStrictOrNull() ?: continue
                "i:" -> prefs[intPreferencesKey(name)] = v.toIntOrNull() ?: continue
                "d:" -> prefs[doublePreferencesKey(name)] = v.toDoubleOrNull() ?: continue
                "l:" -> prefs[longPreferencesKey(name)] = v.toLongOrNull() ?: continue
                "f:" -> prefs[floatPreferencesKey(name)] = v.toFloatOrNull() ?: continue
                "s:" -> prefs[stringPreferencesKey(name)] = v
            }
        }
    }

    // These raw names must match the key names declared below. A new device-local key has to be
    // listed here, or exportForSync will send it.
    internal companion object {
        // Écrits localement, jamais synchronisés (jamais ajoutés à l'export).
        val NOT_SYNCED = setOf(
            "api_key_enc", "demo_mode", "profile_photo", "onboarding_step", "onboarding_done",
            "consent_health_at", "consent_ai_at",
        )
        val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val DEMO = booleanPreferencesKey("demo_mode")
        val ONBOARDING_STEP = stringPreferencesKey("onboarding_step")
        val PRIMARY_WATCH = stringPreferencesKey("primary_watch")
        val CONSENT_HEALTH = longPreferencesKey("consent_health_at")
        val CONSENT_AI = longPreferencesKey("consent_ai_at")
        val APPEARANCE = stringPreferencesKey("appearance")
        val WIDGET_APPEARANCE = stringPreferencesKey("widget_appearance")
        val WIDGET_TRANSPARENT = booleanPreferencesKey("widget_transparent")
        val MONITOR_STYLE = stringPreferencesKey("monitor_style")
        val STRESS_STYLE = stringPreferencesKey("stress_style")
        val ENERGY_STYLE = stringPreferencesKey("energy_style")
        val API_KEY_ENC = stringPreferencesKey("api_key_enc")
        // Profil.
        val AGE = intPreferencesKey("profile_age")
        val SEX = stringPreferencesKey("profile_sex")
        val HEIGHT = intPreferencesKey("profile_height_cm")
        val WEIGHT = doublePreferencesKey("profile_weight_kg")
        val HR_MAX = intPreferencesKey("profile_hr_max")
        val SLEEP_NEED = intPreferencesKey("profile_sleep_need_min")
        val FIRST_NAME = stringPreferencesKey("profile_first_name")
        val BIRTH_DATE = stringPreferencesKey("profile_birth_date")
        val PHOTO = stringPreferencesKey("profile_photo")
        val RELATIONSHIP = stringPreferencesKey("profile_relationship")
        val RELATIONSHIP_SINCE = stringPreferencesKey("profile_relationship_since")
        val HR_ZONES = stringPreferencesKey("profile_hr_zones")
        /** Difficulté relationnelle, stockée en texte. */
        val RELATIONSHIP_DIFF = stringPreferencesKey("profile_relationship_difficulty")
        /** Suivi du cycle — désactivé par défaut. */
        val CYCLE = booleanPreferencesKey("profile_cycle_tracking")

        /**
         * Key names come from the lowercased enum name, so a constant ABC is stored as
         * "notif_abc". Renaming a constant leaves its old stored value unread.
         */
        fun notifKey(k: NotifKind) = booleanPreferencesKey("notif_${k.name.lowercase()}")
        fun modelKey(u: ModelUsage) = stringPreferencesKey("model_${u.name.lowercase()}")
    }
}
