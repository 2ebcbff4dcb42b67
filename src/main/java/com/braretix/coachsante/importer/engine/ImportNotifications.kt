/*
 * Builds the import's notification channel and its ongoing, silent progress notification.
 * createChannel registers the channel that progress refers to through CHANNEL_ID, so it should run
 * before any such notification is posted.
 */
package com.braretix.coachsante.importer.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.braretix.coachsante.R

/** Notifications de progression (réutilise `R.drawable.ic_notification`). */
object ImportNotifications {

    const val CHANNEL_ID = "import_progress"
    /**
     * One fixed id, so posting each update under it replaces the previous notification instead of
     * stacking new ones.
     */
    const val PROGRESS_ID = 1001

    fun createChannel(context: Context) {
        // Low importance keeps the channel without sound; creating a channel whose id already
        // exists does not add a second one.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.import_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = context.getString(R.string.import_channel_desc) }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /** Notification de progression : `null` = indéterminé ; sinon pourcentage 0..100.
     *  `cancelIntent` (optionnel) = action « Annuler ». */
    fun progress(context: Context, text: String, percent: Int?, cancelIntent: PendingIntent?): Notification {
        // With percent null the bar is indeterminate and the 0 is ignored; with 42 it shows 42 of
        // 100. Only-alert-once avoids re-alerting on each update.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Import Apple Health → Health Connect")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setProgress(100, percent ?: 0, percent == null)
        // Icon 0 leaves the cancel action without an icon.
        if (cancelIntent != null) builder.addAction(0, "Annuler", cancelIntent)
        return builder.build()
    }
}
