package com.braretix.coachsante.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.R
import com.braretix.coachsante.data.TimePolicy
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * Rappels personnalisés : l'heure, le jour, la récurrence et le message sont
 * fixés par la personne ; Halyn parle à travers le buddy de [PersonaVoice].
 *
 * Chaque rappel est planifié comme une alarme exacte (autorisée même en
 * sommeil) quand c'est permis. Réarmement après chaque déclenchement
 * (l'alarme exacte ne se répète pas).
 */
object Reminders {
    const val KEY = "orbe.reminders"
    const val CHANNEL = "orbe_reminders"
    private const val ACTION = "com.braretix.coachsante.REMINDER"
    private const val EXTRA_ID = "reminder_id"

    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(Reminder.serializer())

    /**
     * A missing or undecodable value reads as an empty list instead of failing.
     */
    suspend fun all(db: AppDatabase): List<Reminder> =
        db.kv().get(KEY)?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    suspend fun save(db: AppDatabase, list: List<Reminder>) {
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, list)))
    }

    /** Rappels en flux réactif. */
    fun observe(db: AppDatabase): Flow<List<Reminder>> =
        db.kv().observe(KEY).map { raw ->
            raw?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()
        }

    /**
     * Prochain déclenchement (epoch millis) à partir de [now], ou null si le
     * rappel est désactivé ou que sa dernière occurrence est déjà passée. Un
     * `date` fixe HH:mm ; sinon le prochain créneau HH:mm dont le jour de
     * semaine est dans `days` (cherche sur les 7 prochains jours).
     */
    fun nextTrigger(r: Reminder, now: LocalDateTime, zone: ZoneId): Long? {
        if (!r.enabled) return null
        // `minute` is minutes since midnight, so 545 gives 09:05. Out-of-range values are clamped,
        // so 1500 gives 23:00 rather than throwing.
        val hour = (r.minute / 60).coerceIn(0, 23)
        val min = (r.minute % 60).coerceIn(0, 59)
        val time = LocalTime.of(hour, min)
        r.date?.let { d ->
            val t = runCatching { LocalDate.parse(d).atTime(time) }.getOrNull() ?: return null
            // isAfter is strict, so a trigger equal to `now` counts as past. A past fixed date
            // yields null.
            return if (t.isAfter(now)) t.atZone(zone).toInstant().toEpochMilli() else null
        }
        if (r.days.isEmpty()) return null
        // Offsets run 0..7 so that a slot already past today still finds the same weekday next
        // week. For example, Monday 09:00 checked on Monday at 10:00 gives the following Monday.
        for (offset in 0..7) {
            val day = now.toLocalDate().plusDays(offset.toLong())
            val t = day.atTime(time)
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), the range that parseDays keeps.
            if (day.dayOfWeek.value in r.days && t.isAfter(now)) {
                return t.atZone(zone).toInstant().toEpochMilli()
            }
        }
        return null
    }

    /**
     * The same code keys the alarm, the notification and its tap intent. The low 16 bits of the
     * hash plus 70000 give a range of 70000..135535.
     */
    private fun request(id: String): Int = (id.hashCode() and 0xFFFF) + 70000

    private fun pending(context: Context, id: String, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            request(id),
            Intent(context, ReminderReceiver::class.java)
                .setAction(ACTION)
                .putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_IMMUTABLE or flags,
        )

    /**
     * (Re)planifie toutes les alarmes depuis [AppDatabase]. Les rappels retirés
     * ([removed]) ont leur alarme annulée. Alarme exacte si autorisée, sinon
     * différée autorisée-en-sommeil (sans permission spéciale).
     */
    suspend fun rescheduleAll(
        context: Context,
        db: AppDatabase,
        removed: Collection<String> = emptyList(),
    ) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE returns null when no matching alarm exists, so cancelling never creates a
        // new PendingIntent.
        removed.forEach { id ->
            pending(context, id, PendingIntent.FLAG_NO_CREATE)?.let {
                am.cancel(it)
                it.cancel()
            }
        }
        val zone = TimePolicy.systemZone()
        val now = LocalDateTime.now(zone)
        for (r in all(db)) {
            val at = nextTrigger(r, now, zone)
            // The same request code and intent means FLAG_UPDATE_CURRENT replaces the existing
            // alarm instead of adding a second one.
            val pi = pending(context, r.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: continue
            if (at == null) {
                am.cancel(pi)
            } else {
                // Before Android 12, exact alarms need no permission. From then on, an exact alarm
                // set without it would throw.
                val canExact =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
                if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
    }

    fun ensureChannel(context: Context) {
        // Creating the channel with an existing id does not duplicate it, so this runs before
        // every post.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Rappels d'Halyn", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Rappels que tu as demandés à Halyn" },
        )
    }

    /** Poste la notification du rappel puis le réarme (ou le retire s'il était ponctuel). */
    internal suspend fun fire(context: Context, db: AppDatabase, id: String) {
        val all = all(db)
        val r = all.find { it.id == id } ?: return
        if (r.enabled && Notifications.canPost(context)) {
            ensureChannel(context)
            val text = r.message.takeIf { it.isNotBlank() } ?: r.schedule()
            val n = NotifFace.face(
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(r.title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(Notifications.openRoute(context, "home", request(id))),
                context,
                NotifFace.Spec(PersonaVoice.mix(db).primary, BuddyMood.HAPPY),
            )
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            NotificationManagerCompat.from(context).notify(request(id), n)
        }
        // Ponctuel : supprimer après déclenchement. Sinon laisser l'entrée ; le
        // réarmement déplacera le prochain passage à la prochaine occurrence.
        if (r.once) save(db, all.filterNot { it.id == id })
        // Since `now` is past the trigger time, recurring reminders move on to their next
        // occurrence.
        rescheduleAll(context, db)
    }

    /** Identifiant court (extra + clé d'alarme). */
    fun newId(): String = UUID.randomUUID().toString().take(10)

    /** Jours valides (1..7) dédupliqués, à partir d'une saisie libre. */
    fun parseDays(values: List<Int>): Set<Int> = values.filter { it in 1..7 }.toSet()

    fun epochNow(): Long = Instant.now().toEpochMilli()
}
