/*
 * Saves the chosen calendar as the write target by passing only its id.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.calendar.CalendarAccess
import com.braretix.coachsante.calendar.CalendarInfo

suspend fun writeCalendar(access: CalendarAccess, cal: CalendarInfo) =
    access.setWriteCalendar(cal.id)
