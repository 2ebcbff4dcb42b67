package com.braretix.coachsante.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.braretix.coachsante.points.PointsConfig
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Orchestration WorkManager : périodique (15 min), one-shot à l'ouverture, one-shot "soir" à
 * l'heure donnée, et un one-shot juste après le prochain créneau de l'horaire perso.
 */
object Scheduler {
    private const val PERIODIC = "points-periodic"
    private const val OPEN = "points-open"
    private const val EVENING = "notify-evening"
    private const val SLOT = "points-slot"

    fun ensurePeriodic(context: Context) {
        val req = PeriodicWorkRequestBuilder<PointsWorker>(15, TimeUnit.MINUTES).build()
        // KEEP leaves an existing periodic job and its timing untouched, so repeated calls do not
        // restart the interval.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    fun onAppOpened(context: Context) {
        val req = OneTimeWorkRequestBuilder<PointsWorker>()
            .setInputData(workDataOf("app_opened" to true))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(OPEN, ExistingWorkPolicy.REPLACE, req)
    }

    // Dernière cible planifiée pour le one-shot du soir.
    @Volatile
    private var eveningTarget: Long = 0

    fun scheduleEvening(context: Context, at: Long?, now: Long = System.currentTimeMillis()) {
        // Null or past targets change nothing, neither the queued job nor eveningTarget.
        if (at == null || at <= now) return

        // On ne re-planifie que si la cible a bougé d'au moins 3 min depuis la dernière planification.
        if (abs(at - eveningTarget) < 3L * 60_000) return
        eveningTarget = at

        val req = OneTimeWorkRequestBuilder<PointsWorker>()
            .setInitialDelay(at - now, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("evening_notify" to true))
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(EVENING, ExistingWorkPolicy.REPLACE, req)
    }
    /**
     * Réinitialise la cible du soir et déclenche immédiatement un contrôle.
     */
    fun recheckNotifications(context: Context) {
        // Clearing the target makes the next scheduleEvening enqueue even if the time is
        // unchanged.
        eveningTarget = 0
        val req = OneTimeWorkRequestBuilder<PointsWorker>().build()
        WorkManager.getInstance(context).enqueueUniqueWork("notify-recheck", ExistingWorkPolicy.REPLACE, req)
    }

    /**
     * Planifie un one-shot juste après le prochain créneau/weekly à venir (sur 8 jours), selon l'horaire perso.
     */
    fun scheduleNextSlot(
        context: Context,
        cfg: PointsConfig,
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        val now = LocalDateTime.now(zone)
        val candidates = mutableListOf<LocalDateTime>()
        // Offsets 0..7 span eight dates, so a slot already past today still yields next week's
        // occurrence on the same weekday.
        for (offset in 0..7) {
            val date = now.toLocalDate().plusDays(offset.toLong())
            val dow = date.dayOfWeek.value
            cfg.slots.filter { dow in it.days }.forEach { slot ->
                candidates += date.atStartOfDay().plusMinutes(slot.minute + 1L)
            }
            if (cfg.weeklyEnabled && dow == cfg.weeklyDay) {
                candidates += date.atStartOfDay().plusMinutes(cfg.weeklyMinute + 1L)
            }
        }
        // With no candidate, the earlier SLOT job, if any, is left in place.
        val next = candidates.filter { it.isAfter(now) }.minOrNull() ?: return
        val req = OneTimeWorkRequestBuilder<PointsWorker>()
            .setInitialDelay(Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SLOT, ExistingWorkPolicy.REPLACE, req)
    }
}
