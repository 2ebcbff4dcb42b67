package com.braretix.coachsante.importer.engine

import android.content.Context
import android.content.SharedPreferences

/**
 * Persiste les **points sûrs de reprise** (SharedPreferences). Invalidé si l'empreinte du fichier change.
 */
class ImportProgressStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("import_progress", Context.MODE_PRIVATE)

    /** Points sûrs par clé si la reprise correspond au même fichier, sinon vide. */
    fun load(fingerprint: String): Map<String, Long> {
        // A missing or different stored fingerprint yields no points, so one file never resumes
        // from another file's positions.
        if (prefs.getString(KEY_FINGERPRINT, null) != fingerprint) return emptyMap()
        // The fingerprint entry is excluded by the prefix and non-Long values are dropped.
        return prefs.all
            .filter { it.key.startsWith(PREFIX) && it.value is Long }
            .mapKeys { it.key.removePrefix(PREFIX) }
            .mapValues { it.value as Long }
    }

    /** Vrai s'il existe une reprise exploitable pour ce fichier (au moins un point sûr). */
    fun hasResume(fingerprint: String): Boolean = load(fingerprint).isNotEmpty()

    /** Enregistre les points sûrs ; si l'empreinte change, les anciens points sont d'abord purgés. */
    fun save(fingerprint: String, safePoints: Map<String, Long>) {
        val editor = prefs.edit()
        // When the fingerprint is unchanged, keys absent from safePoints keep their earlier
        // values.
        if (prefs.getString(KEY_FINGERPRINT, null) != fingerprint) {
            // clear() runs before the puts at commit, so the new fingerprint and points survive.
            editor.clear()
            editor.putString(KEY_FINGERPRINT, fingerprint)
        }
        for ((typeName, millis) in safePoints) editor.putLong(PREFIX + typeName, millis)
        // Synchronous write, so the points are on disk before returning.
        editor.commit()
    }

    /** Efface tout. */
    fun clear() {
        prefs.edit().clear().commit()
    }

    companion object {
        private const val KEY_FINGERPRINT = "fingerprint"
        private const val PREFIX = "safe:"
    }
}
