package com.braretix.coachsante.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.diagnostics.AlarmSignalMode
import com.braretix.coachsante.diagnostics.LatencyLogStore
import com.braretix.coachsante.diagnostics.LatencyReportBuilder
import com.braretix.coachsante.travel.TravelRhythm
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Programme la prochaine sonnerie dans AlarmManager (alarme d'horloge, diffusion RING vers
 * [AlarmReceiver]) d'après la configuration, l'agenda et les sonneries déjà passées.
 */
object AlarmScheduler {
    const val ACTION_RING = "com.braretix.coachsante.alarm.RING"
    private const val RC_RING = 4200

    private fun container(context: Context) = (context.applicationContext as CoachSanteApp).container

    /** Reprogramme depuis la configuration enregistrée. */
    suspend fun reschedule(context: Context) = schedule(context, container(context).space.alarms.get())

    /**
     * L'heure prévue par [cfg], avancée par un rendez-vous matinal de l'agenda, sans reprendre une
     * occurrence qui a déjà sonné ; rien de prévu annule l'alarme.
     */
    suspend fun schedule(context: Context, cfg: AlarmConfig) {
        val c = container(context)
        val alarms = c.space.alarms
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // En voyage, les heures sont décalées selon le rythme choisi, au jour où le réveil sonne :
        // le décalage d'aujourd'hui si l'heure décalée reste à venir, sinon celui du jour où elle
        // tombe, cherché dès le début de ce jour.
        val travel = c.health.travel.get()
        val today = LocalDateTime.now(zone)
        val day = AlarmTimes.deadline(TravelRhythm.adjust(cfg, travel, today.toLocalDate()), today)?.toLocalDate()
        val from = day?.takeIf { it != today.toLocalDate() }?.atStartOfDay()?.minusNanos(1) ?: today
        val cfg = TravelRhythm.adjust(cfg, travel, day ?: today.toLocalDate())
        val first = AlarmTimes.deadline(cfg, from)?.let { AlarmTimes.toMillis(it, zone) }
        // Une occurrence déjà sonnée (réveil anticipé, renfort) laisse la place à la suivante.
        val planned = if (first != null && AlarmTimes.alreadyRung(first, alarms.lastRing(), AlarmTimes.earlyMin(cfg))) {
            AlarmTimes.deadline(cfg, LocalDateTime.ofInstant(Instant.ofEpochMilli(first + 60_000L), zone))
                ?.let { AlarmTimes.toMillis(it, zone) }
        } else first
        // Un rendez-vous matinal ne fait qu'avancer le réveil.
        val cal = if (cfg.type == AlarmType.NONE) null
            else runCatching { c.space.calendar.nextWake(now, zone, usualWake(c, cfg)) }.getOrNull()
                ?.takeIf { planned == null || it.at < planned }
        alarms.setCalendarWake(cal?.let { it.at to it.event.title })
        val at = cal?.at ?: planned
        alarms.setNextRing(at)
        NightService._state.value.takeIf { it.running }?.let { NightService._state.value = it.copy(plannedRing = at) }
        if (at == null) cancel(context) else arm(context, at)
    }

    /** Retire l'alarme programmée (la prochaine heure enregistrée reste lisible). */
    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(ringIntent(context))
    }

    /** Arme la diffusion RING à [at] comme alarme d'horloge (affichée par le système). */
    internal fun arm(context: Context, at: Long) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val show = PendingIntent.getActivity(
            context, RC_RING + 1,
            Intent(context, MainActivity::class.java).putExtra("route", "alarm"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Comme pour le renfort : sans droit aux alarmes exactes (Android 12+), rien n'est armé.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) return
        am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), ringIntent(context))
    }

    private fun ringIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, RC_RING,
        Intent(context, AlarmReceiver::class.java).setAction(ACTION_RING),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Le réveil habituel d'un jour (minutes) : l'heure de l'alarme les jours où elle sonne, sinon la
     * médiane des réveils mesurés, à défaut l'heure réglée.
     */
    fun usualWake(c: AppContainer, cfg: AlarmConfig): (LocalDate) -> Int {
        val zone = ZoneId.systemDefault()
        val minute = if (cfg.type == AlarmType.SLEEP_NEED) cfg.deadlineMinute else cfg.minute
        val measured = runCatching { WakeGoals.usualWake(c.health.state.value, LocalDate.now(zone), zone) }.getOrNull()
        return { day ->
            if (cfg.type != AlarmType.NONE && (cfg.days.isEmpty() || day.dayOfWeek.value in cfg.days)) minute
            else measured ?: minute
        }
    }

    /** Le signal réellement utilisé : en automatique, la FC de la montre seulement si le diagnostic la juge utile. */
    fun effectiveSignal(cfg: AlarmConfig, latency: LatencyLogStore): SignalMode {
        if (cfg.signal != SignalMode.AUTO) return cfg.signal
        val session = latency.readSession() ?: return SignalMode.PHONE_ONLY
        val report = LatencyReportBuilder.build(session, latency.readEvents(), System.currentTimeMillis(), ZoneId.systemDefault())
        return if (report.recommendation == AlarmSignalMode.PHONE_PLUS_WATCH_HR) SignalMode.PHONE_WATCH else SignalMode.PHONE_ONLY
    }
}
