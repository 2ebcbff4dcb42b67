package com.braretix.coachsante.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Réveil avancé selon l'agenda : logique pure, calculée depuis une liste
 * d'[CalendarEvent], la zone et l'avance choisie.
 *
 * Seul un événement **occupé** (`busy=true`), précis (pas "journée entière")
 * et qui commence dans la fenêtre 04:00–14:00 peut avancer le réveil.
 */
object CalendarWake {

    /** L'avance par défaut (1 h). */
    const val DEFAULT_LEAD = 60

    /** Les avances proposées dans le réglage — 0 = désactivé. */
    val LEADS = listOf(0, 30, 45, 60, 90, 120)

    /** Encadrement de l'heure du rendez-vous pour qu'il puisse réveiller plus tôt. */
    private val EARLIEST = LocalTime.of(4, 0)
    /**
     * The end is exclusive: an event starting at 14:00 or later is ignored, while one starting
     * exactly at 04:00 counts.
     */
    private val LATEST = LocalTime.of(14, 0)

    /**
     * Examples: 0 or less gives "Désactivé", 45 gives "45 min avant", 120 gives "2 h avant", and
     * 90 gives "1 h 30 avant".
     */
    fun leadLabel(min: Int): String = when {
        min <= 0 -> "Désactivé"
        min < 60 -> "$min min avant"
        min % 60 == 0 -> "${min / 60} h avant"
        else -> "${min / 60} h ${min % 60} avant"
    }

    /**
     * Le 1er rendez-vous "réveillant" du jour, ou null : occupé + précis +
     * dans la fenêtre 04:00–14:00 du jour (celui qui COMMENCE le plus tôt).
     */
    fun firstEvent(events: List<CalendarEvent>, day: LocalDate, zone: ZoneId): CalendarEvent? =
        events.asSequence()
            .filter { !it.allDay && it.busy }
            .filter {
                // The start is read in the given zone, so the day and the window are checked
                // against local time, not UTC.
                val t = Instant.ofEpochMilli(it.start).atZone(zone)
                t.toLocalDate() == day &&
                    !t.toLocalTime().isBefore(EARLIEST) &&
                    t.toLocalTime().isBefore(LATEST)
            }
            .minByOrNull { it.start }

    /**
     * Le réveil avancé d'un jour donné, ou null.
     * [leadMin] ≤ 0 → désactivé.
     */
    fun wakeFor(events: List<CalendarEvent>, day: LocalDate, zone: ZoneId, leadMin: Int): Wake? {
        if (leadMin <= 0) return null
        val e = firstEvent(events, day, zone) ?: return null
        // The minutes are multiplied as a Long. For example, an event at 08:00 with a 90-minute
        // lead gives a wake at 06:30.
        return Wake(e.start - leadMin * 60_000L, e, leadMin)
    }

    /**
     * Le PROCHAIN réveil avancé, s'il a le droit de devancer le
     * réveil usuel : aujourd'hui si encore à venir et strictement AVANT, sinon
     * demain. Null = rien à programmer.
     */
    fun next(
        events: List<CalendarEvent>,
        now: Long,
        zone: ZoneId,
        leadMin: Int,
        usualWakeMin: (LocalDate) -> Int?,
    ): Wake? {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Tomorrow is tried only when today gives nothing valid: no event, a wake already past, or
        // a wake not earlier than usual.
        return sequenceOf(today, today.plusDays(1))
            .mapNotNull { day ->
                wakeFor(events, day, zone, leadMin)
                    ?.takeIf { it.at > now && it.earlierThanUsual(day, zone, usualMin = usualWakeMin(day)) }
            }
            .firstOrNull()
    }

    /** Le réveil proposé n'a le droit d'exister que s'il bat le réveil usuel.
     *  Sans réveil usuel réglé pour le jour, rien à battre : le réveil avancé prévaut. */
    private fun Wake.earlierThanUsual(day: LocalDate, zone: ZoneId, usualMin: Int?): Boolean {
        if (usualMin == null) return true
        // The usual wake is counted in minutes from the zone's real start of day. For example, 420
        // gives 07:00 on an ordinary day.
        val usualAt = day.atStartOfDay(zone).plusMinutes(usualMin.toLong()).toInstant().toEpochMilli()
        return at < usualAt  // strictement avant
    }

    /** L'heure du jour (minutes depuis minuit) d'un instant, dans la zone donnée. */
    fun minuteOfDay(t: Long, zone: ZoneId): Int =
        Instant.ofEpochMilli(t).atZone(zone).let { it.hour * 60 + it.minute }

    /** "Réveil avancé à HH:mm : « titre » à HH:mm (… avant)" — l'explication du réveil. */
    fun reason(w: Wake, zone: ZoneId): String {
        val hm = DateTimeFormatter.ofPattern("HH:mm")
        val at = hm.format(Instant.ofEpochMilli(w.at).atZone(zone))
        // A blank title falls back to a generic label so the sentence still reads.
        val title = w.event.title.ifBlank { "rendez-vous" }
        val start = hm.format(Instant.ofEpochMilli(w.event.start).atZone(zone))
        return "Réveil avancé à $at : « $title » à $start (${leadLabel(w.leadMin)})"
    }

    data class Wake(
        val at: Long,
        val event: CalendarEvent,
        val leadMin: Int,
    )
}
