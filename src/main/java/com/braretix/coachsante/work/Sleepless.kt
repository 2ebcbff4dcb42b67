package com.braretix.coachsante.work

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.R
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.notify.NotifFace
import com.braretix.coachsante.notify.PersonaVoice
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * « Nuit blanche » : le matin, si aucun sommeil n'a été enregistré depuis la veille
 * au soir, on pose la question avec trois réponses possibles (plus tard, nuit
 * blanche, insomnie).
 */
object Sleepless {

    // Mémoire du jour et réponse (clés DB).
    fun askedKey(day: LocalDate) = "sleepless.asked.$day"
    fun answerKey(day: LocalDate) = "sleepless.answer.$day"

    /**
     * These values become the route suffix "sleepless/<choice>" opened by each action button.
     */
    const val INSOMNIA = "insomnia"
    const val LATER = "later"
    const val NONE = "none"

    /** Message d'ouverture proposé en cas d'insomnie. */
    const val INSOMNIA_OPENING: String = (
        "Tu n'arrives pas à dormir ? Est-ce que tu as besoin d'aide pour t'endormir ?\n\n" +
            "Si oui, dis-moi en quelques mots ce qui se passe : ce qui te trotte dans la tête, " +
            "ce que tu as fait ce soir (écrans, café, sport tardif, repas), comment tu te sens " +
            "dans ton corps… Je t'aiderai à partir de là."
    )

    private const val NOTIF_ID = 4500

    /**
     * Faut-il poser la question ce matin ? On ne demande que si :
     * il est entre 4h et 10h, aucune nuit n'est en cours, pas
     * encore demandé aujourd'hui, et aucun sommeil enregistré depuis hier 18h.
     */
    fun shouldAsk(
        now: Long,
        zone: ZoneId,
        lastSleepEnd: Long?,
        nightRunning: Boolean,
        alreadyAsked: Boolean,
    ): Boolean {
        val zdt = Instant.ofEpochMilli(now).atZone(zone)
        // This covers 04:00 to 09:59 local time; from 10:00 onward the question is no longer
        // asked.
        val inWindow = zdt.hour in 4..9
        if (!inWindow || nightRunning || alreadyAsked) return false
        // Sleep counts only if it ended after 18:00 the previous local evening; for example, at
        // 07:30 on the 12th the cutoff is 18:00 on the 11th.
        val since = zdt.toLocalDate().minusDays(1).atTime(18, 0).atZone(zone).toInstant().toEpochMilli()
        // With no recorded sleep at all, the question is asked.
        return lastSleepEnd == null || lastSleepEnd < since
    }

    /** Interroge et notifie si besoin. Idempotent (mémoire du jour). No-op en démo. */
    suspend fun check(
        context: Context,
        db: AppDatabase,
        lastSleepEnd: Long?,
        nightRunning: Boolean,
        demo: Boolean,
        enabled: Boolean = true,
        now: Long = System.currentTimeMillis(),
    ) {
        if (demo || !enabled) return
        val zone = ZoneId.systemDefault()
        // The day comes from the same zone and instant that shouldAsk uses, so the key matches the
        // morning being checked.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val kv = db.kv()
        val akey = askedKey(today)
        val already = kv.get(akey) != null
        if (!shouldAsk(now, zone, lastSleepEnd, nightRunning, already)) return

        // The day is marked as asked before the permission check, so a morning without
        // notification permission, or a failed notify(), is not retried until the next calendar
        // day.
        kv.put(KvEntity(akey, now.toString()))
        if (!Notifications.canPost(context)) return

        val msg = PersonaVoice.current(db, akey).sleepless()
        val n = NotifFace.face(
            NotificationCompat.Builder(context, "sleepless")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(msg.title)
                .setContentText(msg.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg.body))
                .setContentIntent(Notifications.openRoute(context, "sleepless/ask", 4501)),
            context, NotifFace.Spec(PersonaVoice.mix(db).voiceFor(akey), BuddyMood.TIRED),
        )
            .addAction(checkAction(context, "Je dormirai plus tard", LATER, 4502))
            .addAction(checkAction(context, "Nuit blanche", NONE, 4503))
            .addAction(checkAction(context, "Insomnie", INSOMNIA, 4504))
            .setSilent(true)
            .setAutoCancel(true)
            .build()
        // Les erreurs de notify() sont ignorées.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, n) }
    }

    private fun checkAction(
        context: Context,
        label: String,
        choice: String,
        requestCode: Int,
    ): NotificationCompat.Action = NotificationCompat.Action(
        0,
        label,
        Notifications.openRoute(context, "sleepless/$choice", requestCode),
    )

    /**
     * This removes the notification posted by check, which uses the same NOTIF_ID.
     */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIF_ID)
    }
}
