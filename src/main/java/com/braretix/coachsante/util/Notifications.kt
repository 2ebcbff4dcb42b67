package com.braretix.coachsante.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.braretix.coachsante.R
import com.braretix.coachsante.data.db.PointEntity

/** Canaux de notification de l'app, droit de poster, et ouverture d'un écran depuis une notification. */
object Notifications {
    /** Ids des canaux que les notifications de l'app nomment. */
    private val CHANNELS = listOf(
        Triple("orbe_reminders", "Rappels d'Halyn", NotificationManager.IMPORTANCE_HIGH),
        Triple("import_progress", "Import des données", NotificationManager.IMPORTANCE_LOW),
        Triple("points", "Points et messages d'Halyn", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("validation", "Actions à valider", NotificationManager.IMPORTANCE_HIGH),
        Triple("sleepless", "Nuits sans sommeil", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("travel", "Voyages et fuseaux", NotificationManager.IMPORTANCE_DEFAULT),
    )

    /** Crée (ou met à jour) tous les canaux ; sans effet si le canal existe déjà. */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannels(CHANNELS.map { (id, name, importance) -> NotificationChannel(id, name, importance) })
    }

    /** Notifications activées et, depuis Android 13, permission POST_NOTIFICATIONS accordée. */
    fun canPost(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Ouvre l'activité principale sur [route] (extra « route ») ; un [requestCode] par cible. */
    fun openRoute(context: Context, route: String, requestCode: Int): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW)
            .setClassName(context, "com.braretix.coachsante.MainActivity")
            .putExtra("route", route)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Affiche un point nouvellement rédigé sur le canal « points » ; un tap ouvre le point. */
    class AndroidPoster(private val context: Context) {
        fun post(point: PointEntity) {
            if (!canPost(context)) return
            val id = (point.id % Int.MAX_VALUE).toInt()
            val n = NotificationCompat.Builder(context, "points")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(point.title)
                .setContentText(point.summary)
                .setStyle(NotificationCompat.BigTextStyle().bigText(point.summary))
                .setAutoCancel(true)
                .setContentIntent(openRoute(context, "point/${point.id}", POINT_RC + id))
                .build()
            NotificationManagerCompat.from(context).notify(POINT_RC + id, n)
        }
    }

    private const val POINT_RC = 30_000
}
