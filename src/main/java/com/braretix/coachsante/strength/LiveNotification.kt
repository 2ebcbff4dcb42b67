package com.braretix.coachsante.strength

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.braretix.coachsante.R
import com.braretix.coachsante.util.Notifications

/**
 * La notification de la séance en cours, rendue depuis la carte [LiveCard.Model] : titre, détail,
 * séries faites, chrono (décompte du repos ou durée écoulée) et les boutons de la carte, qui
 * reviennent au [WorkoutService] sous forme d'actions « workout.live.<ACTION> ».
 */
object LiveNotification {
    const val CHANNEL_ID = "workout_live"
    private const val PREFIX = "workout.live."
    private const val RC = 5520

    /** L'action de la carte portée par une action d'intent, ou null. */
    fun actionOf(action: String?): LiveCard.Action? =
        LiveCard.Action.entries.firstOrNull { action == PREFIX + it.name }

    fun build(context: Context, m: LiveCard.Model?): Notification {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Séance en cours", NotificationManager.IMPORTANCE_LOW),
        )
        val b = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setContentIntent(Notifications.openRoute(context, "session", RC))
        if (m == null) return b.setContentTitle("Séance").build()
        b.setContentTitle(m.title).setContentText(m.text).setSubText(m.sub)
        if (m.setCount > 0) b.setProgress(m.setCount, m.segments.count { it == LiveCard.Seg.DONE }, false)
        m.chrono?.let { b.setShowWhen(true).setUsesChronometer(true).setWhen(it.base).setChronometerCountDown(it.countDown) }
        m.actions.forEach { a ->
            val intent = Intent(context, WorkoutService::class.java).setAction(PREFIX + a.name)
            val pi = PendingIntent.getService(
                context, RC + 1 + a.ordinal, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            b.addAction(0, label(a), pi)
        }
        return b.build()
    }

    private fun label(a: LiveCard.Action) = when (a) {
        LiveCard.Action.START -> "Commencer"
        LiveCard.Action.FINISH -> "Terminer la série"
        LiveCard.Action.PAUSE -> "Pause"
        LiveCard.Action.RESUME -> "Reprendre"
        LiveCard.Action.SKIP_REST -> "Passer le repos"
    }
}
