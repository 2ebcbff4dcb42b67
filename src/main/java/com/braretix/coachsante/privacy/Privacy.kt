package com.braretix.coachsante.privacy

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * RGPD côté app. Deux décisions distinctes : (1) compte cloud (session locale + synchro) ;
 * (2) envoi à l'IA, refusable.
 * Suppression de compte : suppression distante via delete_my_account, puis effacement des
 * données locales.
 */
object Privacy {
    const val CONTACT = "contact@coach-app.example"
    const val POLICY_URL = "https://coach-app.example/confidentialite.html"

    /** Enregistre les consentements. [ai] = envoi à l'IA, optionnel. */
    suspend fun accept(container: AppContainer, ai: Boolean) {
        val now = System.currentTimeMillis()
        // Both consents share one timestamp; a null AI consent records the refusal.
        container.settings.setConsents(healthAt = now, aiAt = if (ai) now else null)
        setAiEnabled(container, ai)
    }

    /** Active ou retire le consentement à l'envoi à l'IA. */
    suspend fun setAi(container: AppContainer, on: Boolean) {
        container.settings.setAiConsent(if (on) System.currentTimeMillis() else null)
        setAiEnabled(container, on)
    }

    /** Reporte le choix dans les réglages d'intelligence. */
    private suspend fun setAiEnabled(container: AppContainer, on: Boolean) {
        val intel = IntelligenceStore(container.db)
        // Copy the stored settings so only enabled changes and other fields are kept.
        intel.save(intel.get().copy(enabled = on))
    }

    /** Supprime le compte cloud puis efface les données locales. null = succès, sinon
     *  message d'erreur (rien n'est alors effacé : l'utilisateur peut réessayer). */
    suspend fun deleteAccount(container: AppContainer): String? {
        // Without a session, only local data is erased.
        if (container.cloud.signedIn) {
            runCatching {
                container.cloud.api.rpc("delete_my_account", JsonObject(emptyMap()))
            }.onFailure {
                // return here exits deleteAccount itself, not just the lambda, so no local data is
                // wiped and the user can retry.
                return "Le compte n'a pas pu être supprimé (${it.message ?: "erreur réseau"}). " +
                    "Réessaie avec du réseau, ou écris à $CONTACT."
            }
            // Sign out only after the remote deletion succeeded, so a failed attempt keeps the
            // session needed to retry.
            container.cloud.signOut()
        }
        withContext(Dispatchers.IO) {
            // A failure clearing the database is ignored so file, key and settings cleanup still
            // run.
            runCatching { container.db.clearAllTables() }
            // fichiers de l'app (hors datastore) puis dossier cache
            container.app.filesDir.listFiles()
                ?.filter { it.name != "datastore" }
                ?.forEach { runCatching { it.deleteRecursively() } }
            File(container.app.cacheDir.path).listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        }
        // Key deletion errors are ignored; settings are still cleared and success returned.
        runCatching { container.apiKeys.delete() }
        container.settings.clearAll()
        return null
    }

    // Textes de la fenêtre de consentement.
    const val ACCOUNT_KEPT =
        "Ton compte est hébergé en Europe (Irlande). Il garde tes mesures, ton journal, tes séances, " +
            "ton dossier de santé et tes conversations avec Halyn, pour les retrouver sur ton iPhone, " +
            "ta montre ou un autre téléphone."
    const val AI_SENT =
        "Pour te répondre, Halyn envoie à son IA (Claude, d'Anthropic, aux États-Unis) les données " +
            "utiles à la question : tes mesures du jour, ton journal, ton dossier de santé, les fichiers " +
            "et photos que tu lui donnes. Anthropic ne s'en sert pas pour entraîner ses modèles."
}
