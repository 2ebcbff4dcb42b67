package com.braretix.coachsante.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.scoring.StatusKind
import kotlinx.coroutines.launch

/**
 * L'action « Oui, je me sens mal » de la notification de maladie.
 *
 * Bascule le statut en « Malade » s'il ne l'est pas déjà, relance le score,
 * puis retire la notification.
 */
class IllnessActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SICK) return
        // Only a CoachSanteApp carries the container; any other application context drops the
        // broadcast without doing anything.
        val app = context.applicationContext as? CoachSanteApp ?: return
        // Le travail est asynchrone : goAsync() garde le récepteur en vie
        // jusqu'à pending.finish().
        val pending = goAsync()
        app.container.scope.launch {
            try {
                val container = app.container
                val current = container.health.state.value.statusNow()
                // A null status (none set yet) also counts as not sick, so it switches to SICK
                // too.
                if (current?.kind != StatusKind.SICK) {
                    // Pas de nouvelle bascule si déjà malade.
                    container.health.status.set(
                        StatusKind.SICK,
                        until = null,
                        note = "Signes repérés par Halyn",
                    )
                    container.health.rescore()
                }
                // The notification is cancelled whether or not the status changed, but only if
                // nothing above threw.
                NotificationManagerCompat.from(context).cancel(ID)
            } finally {
                // In finally so the broadcast is released even when set or rescore fails.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_SICK = "com.braretix.coachsante.action.ILLNESS_SICK"
        /**
         * cancel removes only the notification posted under this same id.
         */
        private const val ID = 4_730
    }
}
