package com.braretix.coachsante.notify

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.strength.WatchWait
import com.braretix.coachsante.travel.AppVisibility
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications

/**
 * Invite l'utilisateur à vérifier sa montre quand une séance terminée attend encore ses
 * mesures. Garde-fous : jamais en premier plan, jamais sans autorisation, au plus une
 * notification par séance.
 */
object WatchWaitNotifier {

    suspend fun check(context: Context, container: AppContainer) {
        if (AppVisibility.foreground) return                 // seulement en arrière-plan
        if (!Notifications.canPost(context)) return
        val s = container.settings.current()
        if (!s.notifs.isOn(NotifKind.WATCH_DATA)) return // réglage de notification
        val now = System.currentTimeMillis()
        // Of the sessions still waiting, only the one that ended last is offered. A missing end
        // time counts as 0, so it loses to any session that has one.
        val candidate = container.space.strength.history()
            .filter { WatchWait.shouldAsk(it, now) }
            .maxByOrNull { it.endedAt ?: 0L } ?: return      // au plus une invitation
        // The key holds the session id, so each session gets its own single invitation.
        val key = "watchwait.notified.${candidate.id}"
        if (container.db.kv().get(key) != null) return       // déjà sollicité pour cette séance
        val message = PersonaVoice.current(container.db, key)
            .watchData(candidate.name)
        val tap = NotifFace.face(
            NotificationCompat.Builder(context, "points")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
                .setAutoCancel(true)
                .setContentIntent(Notifications.openRoute(context, "home", 7900)),
            context,
            NotifFace.Spec(PersonaVoice.mix(container.db).voiceFor(key), BuddyMood.THINKING),
        ).build()
        NotificationManagerCompat.from(context).notify(7900, tap)
        // The mark is written only after notify returns, so a failed post leaves the session
        // eligible on the next check. Reusing id 7900 replaces any earlier invitation still shown.
        container.db.kv().put(KvEntity(key, now.toString()))
    }
}
