package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity

// Pièce du groupe G : le suivi des interactions avec les notifications, appelé par la route
// « notification » d'AppGraph et absent de l'arbre.

/** Compte, par type de notification, chaque interaction (par exemple « tapped »). */
class NotificationCampaigns(private val db: AppDatabase) {
    suspend fun recordInteraction(kind: String, action: String) {
        val kv = db.kv()
        val key = "notif_interaction:$kind:$action"
        val n = kv.get(key)?.toIntOrNull() ?: 0
        kv.put(KvEntity(key, (n + 1).toString()))
    }
}

/** Relu à chaque accès : suit l'espace de données courant (démo ou réel). */
val AppContainer.campaigns: NotificationCampaigns get() = NotificationCampaigns(db)
