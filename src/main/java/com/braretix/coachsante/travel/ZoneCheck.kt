package com.braretix.coachsante.travel

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.R
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.data.PendingZone
import com.braretix.coachsante.data.TimeLabels
import com.braretix.coachsante.data.TimePolicy
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.notify.Compagnon
import com.braretix.coachsante.notify.NotifFace
import com.braretix.coachsante.notify.PersonaVoice
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications
import com.braretix.coachsante.work.Scheduler
import java.time.ZoneId

/**
 * La vérification de fuseau : enregistre le fuseau système, applique la
 * politique horaire, remet les alarmes et le prochain slot à l'heure, et
 * notifie un changement de fuseau quand l'appli est en arrière-plan.
 */
object ZoneCheck {

    suspend fun run(app: CoachSanteApp, notifyIfBackground: Boolean) {
        val c = app.container
        val prefs = c.health.travel
        val pending = prefs.onSystemZone(TimePolicy.systemZone())
        // applique la politique horaire de l'état de voyage courant
        TimePolicy.apply(prefs.get())
        // remet les alarmes à l'heure du fuseau courant
        AlarmScheduler.reschedule(app)
        Scheduler.scheduleNextSlot(app, c.space.points.config.get())
        // Only a non-null pending change is announced, and only when the caller asks and the app
        // is not in the foreground.
        if (pending != null && notifyIfBackground && !AppVisibility.foreground) {
            // notifie seulement quand l'appli n'est pas au premier plan
            notify(app, pending, prefs.get().home)
        }
    }

    /**
     * Le message de fuseau, dans la voix de la persona courante et sous son
     * visage. Le moment fixe le ton (à l'étranger ou chez soi).
     */
    suspend fun notify(context: Context, p: PendingZone, home: ZoneId) {
        if (!Notifications.canPost(context)) return
        // respecte le réglage des notifications de voyage
        val container = (context.applicationContext as? CoachSanteApp)?.container
        // Without a CoachSanteApp container, the travel setting is not checked and the message
        // falls back to Compagnon and the primary face.
        if (container != null && !container.settings.current().notifs.isOn(NotifKind.TRAVEL)) return
        // The key joins kind, offset and detection time, so each detected change gets its own key;
        // the same key picks both the voice and the face, keeping them on one persona.
        val key = "travel.${p.kind}.${p.offsetMin}.${p.detectedAt}"
        val voice = container?.let { PersonaVoice.current(it.db, key) } ?: Compagnon
        val m = when (p.kind) {
            PendingZone.Kind.AWAY -> voice.travelAway(
                TimeLabels.utc(p.offsetMin),
                TimeLabels.shift(p.offsetMin, home, p.detectedAt)
                    .replaceFirstChar { it.uppercase() },
            )
            PendingZone.Kind.RETURN -> voice.travelReturn(TimeLabels.city(home))
        }
        val notif = NotificationCompat.Builder(context, "travel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(m.title)
            .setContentText(m.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(m.body))
            .setAutoCancel(true)
            .setContentIntent(Notifications.openRoute(context, "home", 9100))
        // le visage suit la persona choisie pour cette clé, sinon le visage principal
        val plateau = container?.let { PersonaVoice.mix(it.db).voiceFor(key) } ?: NotifFace.primary
        val notification = NotifFace.face(
            notif, context, NotifFace.Spec(plateau, BuddyMood.PLAYFUL),
        ).build()
        runCatching {
            // Id 9100 is fixed, so a newer travel notice replaces the previous one; a failure
            // while posting is swallowed so the zone check still completes.
            NotificationManagerCompat.from(context).notify(9100, notification)
        }
    }
}
