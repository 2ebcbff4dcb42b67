/*
 * Routes two alarm broadcast actions to suspending handlers run on a background coroutine, holding
 * the broadcast open until each handler returns or fails.
 */
package com.braretix.coachsante.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action matches no branch, so no work starts and goAsync is never called.
        when (intent.action) {
            "com.braretix.coachsante.alarm.RING" -> runAsync(context) { ctx ->
                WakeCoordinator.onAlarm(ctx)
            }

            "com.braretix.coachsante.alarm.REINFORCE" -> runAsync(context) { ctx ->
                WakeCoordinator.onReinforce(ctx)
            }
        }
    }

    private inline fun BroadcastReceiver.runAsync(
        context: Context,
        crossinline block: suspend (Context) -> Unit
    ) {
        // goAsync lets the work outlive onReceive, and the finally block calls finish on both the
        // success and the throw path, so the pending broadcast is always released.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try { block(context) }
            // En cas d'échec, lancer directement le service de sonnerie
            catch (e: Throwable) { AlarmRingService.start(context, snooze = false) }
            finally { pending.finish() }
        }
    }
}
