/*
 * Keeps a strength workout running as a foreground service. Each start command handles a stop
 * request or a notification-card action, then promotes the service with a live notification. On
 * the first start it launches two coroutines. One collects the active session combined with the
 * heart rate: on each change it reschedules the rest alarms and reposts the notification, and a
 * null session stops the service. The other polls Health Connect every 30 s into heartRate. The
 * companion's alarm helpers always cancel both alarms before scheduling.
 */
package com.braretix.coachsante.strength

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.util.Notifications
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a workout alive:
 *  - posts a live notification (with Health Connect heart rate when
 *    permitted),
 *  - schedules exact rest-end (+warn) alarms and cancels them when the
 *    session ends; if no session is loaded, it restores one via
 *    [StrengthRepository.restore].
 */
class WorkoutService : LifecycleService() {

    /**
     * Heart rate in bpm, or null when it cannot be had. Each new value makes the combined flow
     * emit again, which restarts the collectLatest block. The rendered value itself is read in
     * build through heartRate.value.
     */
    private val heartRate = MutableStateFlow<Int?>(null)
    /**
     * Stops repeated start commands from launching a second collector and poller. Nothing in this
     * class sets it back to false.
     */
    private var observing = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val repo = (application as CoachSanteApp).container.space.strength

        // Stop returns before startForeground runs, so a stop request never promotes the service.
        if (intent?.action == ACTION_STOP) {
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }

        // Notification actions come through here.
        val liveAction = LiveNotification.actionOf(intent?.action)
        // The action only updates the session in the repository. The notification changes later,
        // when the collector below sees the new session.
        if (liveAction != null) {
            lifecycleScope.launch {
                repo.update {
                    LiveCard.apply(it, liveAction, System.currentTimeMillis())
                }
            }
        }

        // If promotion to the foreground fails, stop instead of lingering.
        val fgsType = if (Build.VERSION.SDK_INT >= 34) {
            // On API 34 and above the service declares the health foreground type. Below 34 the
            // type argument is 0.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
        } else {
            0
        }
        // onFailure is inline, so the return inside it returns from onStartCommand itself.
        runCatching {
            ServiceCompat.startForeground(
                this,
                NOTIF_ID,
                build(repo.active.value),
                fgsType,
            )
        }.onFailure {
            stopSelf()
            return START_NOT_STICKY
        }

        if (!observing) {
            observing = true

            lifecycleScope.launch {
                // Restoring before collecting matters: the first emission of an unrestored null
                // session would cancel alarms and stop the service.
                if (repo.active.value == null) repo.restore()
                repo.active.combine(heartRate) { s, hr -> s to hr }
                    .collectLatest { (s, _) ->
                        if (s == null) {
                            cancelRestAlarms(this@WorkoutService)
                            stopForegroundCompat()
                            stopSelf()
                        } else {
                            scheduleRestAlarms(
                                this@WorkoutService,
                                s,
                                repo.prefs(),
                            )
                            notify(build(s))
                            // Only a running, unpaused rest gets this endless ticker.
                            // collectLatest cancels it when the next session or heart-rate value
                            // arrives.
                            if (s.rest != null && s.pausedAt == null) {
                                val power = getSystemService(PowerManager::class.java)
                                // Re-render at second boundaries while the
                                // screen is on, otherwise every 15 s.
                                while (true) {
                                    val now = System.currentTimeMillis()
                                    // Lands just past the next second boundary. For example, with
                                    // now % 1000 = 345 the delay is 1000 − 345 + 20 = 675 ms, so
                                    // the wake-up falls 20 ms into the next second.
                                    delay(
                                        if (power.isInteractive) 1000L - now % 1000L + 20L
                                        else 15_000L,
                                    )
                                    notify(build(s))
                                }
                            }
                        }
                    }
            }

            // Poll Health Connect heart rate every 30 s.
            lifecycleScope.launch {
                while (true) {
                    // Any exception from the read is turned into null, so the polling loop keeps
                    // going.
                    heartRate.value = runCatching { latestHeartRate() }.getOrNull()
                    delay(30_000)
                }
            }
        }
        return START_STICKY
    }

    private suspend fun latestHeartRate(): Int? {
        val container = (application as CoachSanteApp).container
        val s = container.space.strength.active.value
        // Outside an active, unpaused session it returns null without contacting Health Connect.
        if (s == null || s.pausedAt != null || s.status != SessionStatus.ACTIVE) return null
        val client = container.healthConnect.clientOrNull() ?: return null
        val granted = client.permissionController.getGrantedPermissions()
        if (!granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class))) return null
        val now = Instant.now()
        val resp = client.readRecords(
            ReadRecordsRequest(
                HeartRateRecord::class,
                TimeRangeFilter.between(now.minusSeconds(600), now.plusSeconds(60)),
            ),
        )
        // Samples from all records are flattened together, and the one with the latest time wins.
        val latest = resp.records.flatMap { it.samples }.maxByOrNull { it.time } ?: return null
        // A reading older than 180 s counts as stale. A sample 181 s old gives null.
        return if (Duration.between(latest.time, now).seconds <= 180) {
            latest.beatsPerMinute.toInt()
        } else {
            null
        }
    }

    // --- snapshot rendering ---------------------------------------------

    private fun build(s: WorkoutSession?): Notification =
        s?.let { LiveCard.of(it, System.currentTimeMillis(), heartRate.value) }
            .let { LiveNotification.build(this, it) }

    private fun notify(n: Notification) {
        // When posting is not allowed, updates are skipped.
        if (Notifications.canPost(this)) {
            NotificationManagerCompat.from(this).notify(NOTIF_ID, n)
        }
    }

    private fun stopForegroundCompat() =
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)

    companion object {
        const val NOTIF_ID = 5500
        const val ACTION_STOP = "workout.STOP"

        /** Starts the service in the foreground. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, WorkoutService::class.java),
            )
        }

        // The separate request codes 5510 and 5510 + 1 keep the end and warn intents distinct, so
        // both can be pending at once and cancelled one by one.
        private fun restIntent(context: Context, warn: Boolean): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                if (warn) 5511 else 5510,
                Intent(context, RestAlarmReceiver::class.java).putExtra("warn", warn),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        fun cancelRestAlarms(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java)
            am.cancel(restIntent(context, warn = false))
            am.cancel(restIntent(context, warn = true))
        }

        fun scheduleRestAlarms(context: Context, s: WorkoutSession, prefs: StrengthPrefs) {
            // Cancelling first means a removed or shortened rest leaves no stale alarm behind. The
            // early returns below then simply leave nothing scheduled.
            cancelRestAlarms(context)
            if (prefs.restAlert == RestAlert.NONE) return
            val end = s.rest?.endsAt() ?: return
            val am = context.getSystemService(AlarmManager::class.java)
            // Exact alarms need the grant on Android 12+; without it, no
            // rest signal is scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                return
            }
            val now = System.currentTimeMillis()
            // A rest end that has already passed schedules no end alarm.
            if (end > now) {
                am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    end,
                    restIntent(context, warn = false),
                )
            }
            if (prefs.restAlert == RestAlert.FULL && prefs.warnBeforeEnd) {
                // The warning fires 10 s before the rest ends. If only 8 s remain, warnAt is
                // already past and the warning is skipped, while the end alarm is still set.
                val warnAt = end - 10_000L
                if (warnAt > now) {
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        warnAt,
                        restIntent(context, warn = true),
                    )
                }
            }
        }
    }
}
