/*
 * Handles a reminder broadcast by running Reminders.fire on a background coroutine, with goAsync
 * keeping the broadcast open until that work ends.
 */
package com.braretix.coachsante.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.braretix.coachsante.CoachSanteApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reçoit le déclenchement d'un rappel et le transmet à [Reminders.fire]. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a "reminder_id" extra, or outside CoachSanteApp, are silently
        // dropped.
        val id = intent.getStringExtra("reminder_id") ?: return
        val app = context.applicationContext as? CoachSanteApp ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                Reminders.fire(context, app.container.db, id)
            } finally {
                // Runs even if fire throws, so the pending broadcast is always released.
                pending.finish()
            }
        }
    }
}
