package com.braretix.coachsante.notify

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.ai.MorphoAnalysis
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.travel.AppVisibility
import com.braretix.coachsante.ui.Routes
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications
import java.time.Instant
import java.time.ZoneId

/**
 * Rappels de l'analyse morphologique :
 *
 * 1. **Rappel post-réveil** (prioritaire) — quand l'utilisateur demande à être
 *    prévenu au réveil, on lui envoie une alerte **juste après son réveil** :
 *    c'est le moment idéal pour l'analyse morpho, à jeun, avant de boire ou de
 *    manger.
 * 2. **Rappel régulier** — sinon, rappel selon la dernière analyse, si la
 *    catégorie de notification morpho est activée.
 */
object MorphoNotifier {
    /**
     * Separate ids let the wake and regular reminders sit in the tray without replacing each
     * other.
     */
    private const val ID = 4900
    private const val WAKE_ID = 4901
    const val KEY_WAKE_REQUEST = "morpho.wake_request"

    /**
     * L'utilisateur demande à être prévenu au prochain réveil : pose la demande
     * (horodatage dans le kv).
     */
    suspend fun requestWakeReminder(db: AppDatabase, now: Long = System.currentTimeMillis()) {
        // A new request overwrites any pending one.
        db.kv().put(KvEntity(KEY_WAKE_REQUEST, now.toString()))
    }

    /**
     * True si le rappel post-réveil doit partir : un réveil aperçu *après* la
     * demande, il y a au plus 3 h. Repli sans réveil : la demande a plus de
     * 14 h et il est l'heure du matin (6 h–11 h).
     */
    fun wakeDue(
        requestAt: Long,
        lastSleepEnd: Long?,
        now: Long,
        hour: Int,
    ): Boolean =
        if (lastSleepEnd != null && lastSleepEnd > requestAt) {
            // The gap must fall between 0 and 3 h. For example, a request at 22:00 and a wake at
            // 07:00 give a gap of 1.5 h at 08:30, so it is due. At 10:30 it is not, and the
            // fallback is not tried because a wake after the request is known.
            now - lastSleepEnd in 0..3 * 3_600_000L
        } else {
            // Fallback when no wake is seen after the request. For example, a request at 18:00 is
            // due at 08:30 the next day (14.5 h, hour 8). At 11:00 or later it is not.
            now - requestAt > 14 * 3_600_000L && hour in 6 until 11
        }

    /** Émet le rappel post-réveil s'il est dû, puis efface la demande. True si émis. */
    private suspend fun checkWake(
        context: Context,
        c: AppContainer,
        now: Long,
    ): Boolean {
        val kv = c.db.kv()
        val requestAt = kv.get(KEY_WAKE_REQUEST)?.toLongOrNull() ?: return false
        // Demande de plus de 72 h : on l'efface sans notifier.
        if (now - requestAt > 72 * 3_600_000L) {
            kv.put(KvEntity(KEY_WAKE_REQUEST, ""))
            return false
        }
        val hour =
            Instant
                .ofEpochMilli(now)
                .atZone(ZoneId.systemDefault())
                .hour
        val lastSleepEnd = c.health.state.value.lastSleepEnd
        if (!wakeDue(requestAt, lastSleepEnd, now, hour)) return false
        // Une fois notifié, la demande est consommée.
        kv.put(KvEntity(KEY_WAKE_REQUEST, ""))
        val title = "C'est le moment parfait 📸"
        val body =
            "Tu viens de te réveiller : c'est le moment parfait pour faire ton analyse morpho, " +
                "à jeun, avant de boire ou de manger."
        val intent = Notifications.openRoute(context, Routes.coach("Notification", "Faire une analyse morphologique", remind = true), WAKE_ID)
        val note =
            NotifFace
                .face(
                    NotificationCompat
                        .Builder(context, "points")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setContentIntent(intent),
                    context,
                    NotifFace.Spec(PersonaVoice.mix(c.db).voiceFor("notif.morpho.wake.$requestAt"), BuddyMood.HAPPY),
                ).build()
        // A posting error is swallowed and checkWake still reports true.
        runCatching { NotificationManagerCompat.from(context).notify(WAKE_ID, note) }
        return true
    }

    suspend fun check(
        context: Context,
        c: AppContainer,
        now: Long = System.currentTimeMillis(),
    ) {
        // Rien en mode démo, ni sans autorisation de notifier.
        if (c.demo || !Notifications.canPost(context)) return
        // Le rappel post-réveil passe avant le rappel régulier.
        if (checkWake(context, c, now)) return
        // Respecte la liste des notifications facultatives : rappel morpho opt-in.
        if (!c.settings.current().notifs.isOn(NotifKind.MORPHO)) return
        // On n'envoie le rappel morpho qu'app fermée.
        if (AppVisibility.foreground) return
        val kv = c.db.kv()
        // Without any past analysis there is no regular reminder.
        val installed = MorphoAnalysis.lastAnalysis(c.db) ?: return
        val zone = ZoneId.systemDefault()
        val hour =
            Instant
                .ofEpochMilli(now)
                .atZone(zone)
                .hour
        val lastNotified = kv.get("morpho.notified")?.toLongOrNull()
        if (!MorphoAnalysis
                .reminderDue(now, installed, lastNotified, hour)
        ) {
            return
        }
        // The send time is stored before posting, so a failed post still counts for reminderDue.
        kv.put(KvEntity("morpho.notified", now.toString()))
        // Voix du persona choisi, fixée par la dernière analyse.
        val voiceSeed = "notif.morpho.$installed"
        val voiced = PersonaVoice.current(c.db, voiceSeed).morphoReminder(MorphoAnalysis.daysSince(installed, now, zone))
        val title = voiced.title
        val body = voiced.body
        val intent = Notifications.openRoute(context, Routes.coach("Notification", "Faire une analyse morphologique", remind = true), ID)
        val note =
            NotifFace
                .face(
                    NotificationCompat
                        .Builder(context, "points")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setContentIntent(intent),
                    context,
                    NotifFace.Spec(PersonaVoice.mix(c.db).voiceFor(voiceSeed), BuddyMood.EXCITED),
                ).build()
        runCatching { NotificationManagerCompat.from(context).notify(ID, note) }
    }
}
