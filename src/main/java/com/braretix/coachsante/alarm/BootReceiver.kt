package com.braretix.coachsante.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.notify.Reminders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Replanifie les réveils et les rappels à la réception de la diffusion
 * (alarmes AlarmManager effacées au redémarrage).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast open while the coroutine runs. finish must run even on
        // failure, so it sits in finally.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                AlarmScheduler.reschedule(context)
                // Les rappels dépendent eux aussi d'AlarmManager.
                val app = context.applicationContext
                // With any other Application class, only the alarms are rescheduled.
                if (app is CoachSanteApp) {
                    Reminders.rescheduleAll(context, app.container.db)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
