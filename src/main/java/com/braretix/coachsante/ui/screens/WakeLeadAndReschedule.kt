/*
 * Saves the wake lead in minutes through CalendarAccess, then asks AlarmScheduler to reschedule
 * using the given context.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context

import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.calendar.CalendarAccess

suspend fun wakeLeadAndReschedule(access: CalendarAccess, minutes: Int, context: Context) {
    access.setWakeLead(minutes)
    AlarmScheduler.reschedule(context)
}
