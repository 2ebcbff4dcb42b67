package com.braretix.coachsante

import com.braretix.coachsante.alarm.AlarmScheduler

/** Re-arms the local alarms. Mirrors [refreshSleep]: the whole body runs in a single runCatching so a
 * failure can never propagate up to the caller. */
internal suspend fun rescheduleAlarms(container: AppContainer) {
    // Any exception from rescheduling is dropped, so the caller never learns it failed.
    runCatching { AlarmScheduler.reschedule(container.app) }
}
