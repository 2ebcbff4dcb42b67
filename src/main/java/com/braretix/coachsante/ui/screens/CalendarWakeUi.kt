package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.calendar.CalendarWake

/** État UI du réveil issu de l'agenda : le réveil, s'il a été décalé, et la ligne à afficher. */
internal data class CalendarWakeUi(val wake: CalendarWake.Wake, val shifted: Boolean, val line: String)
