package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.calendar.CalendarText
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import java.time.LocalDate
import java.time.ZoneId

/** Faits "Calendrier" : si le calendrier est lisible et partagé avec l'Orbe, les événements
 *  du jour et du lendemain, plus le réveil calé sur le calendrier s'il y en a un. */
internal class AgendaFacts(private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> {
        // Both read access and the sharing choice must hold. Otherwise no calendar fact is
        // returned, not even the wake line.
        if (!space.calendar.canRead() || !space.calendar.shareWithOrbe()) return emptyList()
        val zone = ZoneId.systemDefault()
        val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
        // The window runs from local midnight of day to local midnight two days later, end
        // exclusive. For day = the 10th, it covers the 10th and 11th. atStartOfDay keeps this
        // right across daylight-saving changes.
        val to = day.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli() // du jour à la fin du lendemain
        val events = space.calendar.events(from, to)
        val base = CalendarText.facts(events, day, zone, withTomorrow = true)
        // réveil calé sur le calendrier, s'il y en a un
        val wake = space.alarms.calendarWake()
            ?.second?.let { "$it ; le plan du soir (heure de coucher) en tient compte." }
        // The wake line is added after the event facts only when a calendar wake exists.
        return base + listOfNotNull(wake)
    }
}
