package com.braretix.coachsante.work

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.R
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.notify.NotifFace
import com.braretix.coachsante.notify.PersonaVoice
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Rappel du soir pour le journal : si moins de 3 entrées sont renseignées pour le jour logique
 * (fenêtre 22:00 → 02:00), on pousse une notification.
 * Dédoublonné par "journal.reminded.<date-logique>" (shouldRemind + kv).
 */
object JournalReminder {

    private const val NOTIF_ID = 4600

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, so the key holds one marker per logical day.
     */
    fun key(day: LocalDate) = "journal.reminded.$day"

    /**
     * Règle pure : on rappelle si, et seulement si —
     *  - il est dans la fenêtre 22:00 → 02:00,
     *  - ce rappel n'a pas déjà été envoyé aujourd'hui (clé kv),
     *  - moins de 3 entrées du journal sont déjà renseignées pour aujourd'hui.
     */
    fun shouldRemind(
        now: Long,
        zone: ZoneId,
        alreadyReminded: Boolean,
        filledToday: Int,
    ): Boolean {
        val hour = Instant.ofEpochMilli(now).atZone(zone).hour
        // The window crosses midnight, so it needs OR: hour 23 or 1 passes, hour 2 and hour 21 do
        // not.
        val inReminderWindow = hour >= 22 || hour < 2
        if (!inReminderWindow) return false
        if (alreadyReminded) return false
        return filledToday < 3
    }

    suspend fun check(
        context: Context,
        db: AppDatabase,
        demo: Boolean,
        enabled: Boolean = true,
        now: Long = System.currentTimeMillis(),
    ) {
        // Demo or disabled exits before the kv write, so a later enabled check can still remind
        // that day.
        if (demo || !enabled) return
        val zone = ZoneId.systemDefault()
        val day = LogicalDay.today(now, zone)
        val today = day.toString()

        // Only entries dated today with a non-zero value count as filled; a value of 0 counts as
        // empty.
        val filledToday = db.journal().entries(today).count { it.date == today && it.value != 0 }
        val alreadyReminded = db.kv().get(key(day)) != null

        if (!shouldRemind(now, zone, alreadyReminded, filledToday)) return

        // On marque avant de notifier : si la notif ne peut pas être postée,
        // le rappel n'est pas retenté pour ce jour logique.
        db.kv().put(KvEntity(key(day), now.toString()))

        if (!Notifications.canPost(context)) return

        val filled = filledToday
        val voice = PersonaVoice.current(db, key(day))
        val m = voice.journal(filled)

        val n = NotifFace.face(
            NotificationCompat.Builder(context, "points")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(m.title)
                .setContentText(m.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(m.body))
                .setContentIntent(Notifications.openRoute(context, "journal", 4601)),
            context,
            NotifFace.Spec(
                PersonaVoice.mix(db).voiceFor(key(day)),
                BuddyMood.HAPPY,
            ),
        ).setAutoCancel(true).build()

        // Any failure to post is swallowed; the key is already stored, so nothing is retried.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, n) }
    }
}
