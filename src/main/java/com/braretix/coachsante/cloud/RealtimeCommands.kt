package com.braretix.coachsante.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Réveil des commandes : dès qu'une commande attend dans la table `commands`, [onCommand] est
 * appelé pour que la boucle d'[OrbeCloud] les traite sans attendre son intervalle. Ne lit que
 * l'identifiant de la plus ancienne commande en attente, toutes les [EVERY_MS].
 */
class RealtimeCommands(
    private val auth: CloudAuth,
    private val scope: CoroutineScope,
    private val onCommand: () -> Unit,
) {
    private val api = CloudApi(auth)
    private var job: Job? = null
    private var lastSeen: Long? = null

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                if (auth.isSignedIn) runCatching { check() }
                delay(EVERY_MS)
            }
        }
    }

    fun stop() { job?.cancel(); job = null }

    /** Calls [onCommand] once per newly pending command id. */
    internal suspend fun check() {
        val id = api.select("commands", "select=id&done_at=is.null&order=id.desc&limit=1")
            .firstOrNull()?.let { (it as? kotlinx.serialization.json.JsonObject)?.get("id")?.toString()?.toLongOrNull() }
            ?: return
        if (id != lastSeen) { lastSeen = id; onCommand() }
    }

    companion object { const val EVERY_MS = 2_000L }
}
