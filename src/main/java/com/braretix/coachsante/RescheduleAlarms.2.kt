package com.braretix.coachsante

import com.braretix.coachsante.alarm.AlarmScheduler

/** Replanifie les alarmes. */
suspend fun rescheduleAlarms(c: AppContainer): Unit {
    // Only c.app is passed; exceptions from reschedule propagate uncaught.
    AlarmScheduler.reschedule(c.app)
}
