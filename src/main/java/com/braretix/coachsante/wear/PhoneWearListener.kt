package com.braretix.coachsante.wear

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.link.OrbeLink
import com.braretix.coachsante.strength.WatchPresence
import kotlinx.coroutines.launch

/**
 * Reçoit les commandes émises par la montre (/orbe/cmd) et les applique via
 * [WearBridge].
 */
class PhoneWearListener : WearableListenerService() {

    override fun onMessageReceived(event: MessageEvent) {
        if (event.path != "/orbe/cmd") return
        // Payloads that fail to decode are dropped before presence is marked, so only valid
        // commands count.
        val data = OrbeLink.decodeCmd(String(event.data, Charsets.UTF_8)) ?: return
        WatchPresence.markCommand()
        val container = (application as CoachSanteApp).container
        container.scope.launch {
            // Restaure l'entraînement en cours s'il n'y en a pas d'actif,
            // avant d'appliquer la commande.
            if (container.space.strength.active.value == null) {
                runCatching { container.space.strength.restore() }
            }
            // Failures are caught here, so an exception never escapes this coroutine.
            runCatching { WearBridge.handle(container, data) }
        }
    }
}
