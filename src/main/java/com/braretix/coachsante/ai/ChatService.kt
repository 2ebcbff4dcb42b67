package com.braretix.coachsante.ai

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.braretix.coachsante.R

/**
 * Service de premier plan tenu le temps d'une réponse du coach ([ChatRunner.onStarted] →
 * [start], [ChatRunner.onEnded] → [stop]) : l'app quittée, le flux continue jusqu'au bout.
 * Sa notification est discrète (silencieuse, sans texte de progression).
 */
class ChatService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = NotificationCompat.Builder(this, "points")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Halyn")
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        runCatching { ServiceCompat.startForeground(this, NOTIF_ID, n, type) }
            .onFailure { stopSelf(); return START_NOT_STICKY }
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIF_ID = 9190

        fun start(context: Context) {
            runCatching { ContextCompat.startForegroundService(context, Intent(context, ChatService::class.java)) }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, ChatService::class.java)) }
        }
    }
}
