package com.braretix.coachsante.calendar

/** Un RDV issu d'un des agendas du téléphone. */
data class CalendarEvent(
    val id: Long,
    val calendarId: Long,
    val calendar: String,          // nom de l'agenda source (ex. "Travail")
    val title: String,
    val start: Long,               // epoch ms
    val end: Long,                 // epoch ms
    val allDay: Boolean,
    val location: String?,
    val description: String?,
    /** Occupe du temps ? false = libre. */
    val busy: Boolean = true,
)
