package com.braretix.coachsante.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object CalendarText {

    private val hm = DateTimeFormatter.ofPattern("HH:mm")

    /** Agenda par défaut pour une insertion sans choix explicite, parmi les
     *  agendas modifiables et visibles : l'agenda *primaire* d'un compte Google,
     *  puis un agenda Google nommé comme un compte (e-mail), puis un agenda
     *  Google, puis le premier. */
    fun defaultWritable(list: List<CalendarInfo>): CalendarInfo? {
        // Null when no calendar is both writable and visible.
        val w = list.filter { it.writable && it.visible }
        return w.firstOrNull { it.google && it.primary }
            ?: w.firstOrNull { it.google && it.name.contains('@') }
            ?: w.firstOrNull { it.google }
            ?: w.firstOrNull()
    }

    /** "yyyy-MM-dd'T'HH:mm" (saisie locale) → epoch ms en zone locale. */
    fun parseLocal(s: String, zone: ZoneId): Long {
        val t = s.trim()
        val full = if (t.length == 16) "$t:00" else t          // ajoute les secondes
        // A time in a DST gap moves forward, and an overlap takes the earlier offset; malformed
        // input throws.
        return LocalDateTime.parse(full).atZone(zone).toInstant().toEpochMilli()
    }

    /** Minuit UTC d'une date « all-day ». */
    fun allDayUtc(day: LocalDate): Long =
        day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /** Jour de DÉBUT d'un événement (en UTC pour les journées entières). */
    fun startDay(e: CalendarEvent, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(e.start).atZone(if (e.allDay) ZoneOffset.UTC else zone).toLocalDate()

    /** Une ligne factuelle pour un événement. */
    fun line(e: CalendarEvent, zone: ZoneId): String {
        val title = e.title.ifBlank { "(sans titre)" }
        val loc = e.location?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        // No hours for all-day events: their bounds are UTC midnights, not local times.
        if (e.allDay) return "Journée entière : $title$loc"
        val s = Instant.ofEpochMilli(e.start).atZone(zone)
        val en = Instant.ofEpochMilli(e.end).atZone(zone)
        // The date is added only when the event ends on a later local day.
        val endStr = if (en.toLocalDate() == s.toLocalDate()) hm.format(en)
            else "${en.toLocalDate()} ${hm.format(en)}"
        return "${hm.format(s)}–$endStr $title$loc"
    }

    /** Événements couvrant ce jour-là, triés par heure de début. */
    private fun factsOn(events: List<CalendarEvent>, zone: ZoneId, d: LocalDate): List<CalendarEvent> =
        events.filter { e ->
            val start = startDay(e, zone)
            // End is exclusive: minus 1 ms, an event ending at midnight stays off the next day;
            // the floor keeps zero-length events on their start day.
            val end = Instant.ofEpochMilli((e.end - 1).coerceAtLeast(e.start))
                .atZone(if (e.allDay) ZoneOffset.UTC else zone).toLocalDate()
            // l'événement couvre ce jour si d ∈ [début .. dernier jour couvert]
            !d.isBefore(start) && !d.isAfter(end)
        }.sortedBy { it.start }

    /**
     * Always one block, with "rien de prévu." when the day is empty.
     */
    private fun factsBlock(events: List<CalendarEvent>, zone: ZoneId, label: String, d: LocalDate): String {
        val on = factsOn(events, zone, d)
        val body = if (on.isEmpty()) "rien de prévu."
            else on.joinToString(" ; ") { line(it, zone) } + "."
        return "$label ($d) : $body"
    }

    /**
     * Bloc de contexte agenda STRICTEMENT factuel (dates/heures réelles du
     * téléphone) : le jour, et le lendemain si demandé.
     */
    fun facts(events: List<CalendarEvent>, day: LocalDate, zone: ZoneId, withTomorrow: Boolean): List<String> = listOfNotNull(
        factsBlock(events, zone, "Agenda du jour", day),
        if (withTomorrow) factsBlock(events, zone, "Agenda de demain", day.plusDays(1)) else null,
    )

    /** Libellé de plage pour une ligne de liste. */
    fun span(start: Long, end: Long, allDay: Boolean, zone: ZoneId): String {
        val dFmt = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)
        if (allDay) {
            // All-day bounds are UTC midnights, so they are read in UTC; the local zone could
            // shift them a day.
            val s = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).toLocalDate()
            // Exclusive end at UTC midnight: a one-day event from the 3rd to the 4th at 00:00
            // shows only the 3rd.
            val e = Instant.ofEpochMilli(end - 1).atZone(ZoneOffset.UTC).toLocalDate()
            return if (s == e) "${dFmt.format(s)} · journée entière"
                   else "${dFmt.format(s)} → ${dFmt.format(e)} · journées entières"
        }
        val s = Instant.ofEpochMilli(start).atZone(zone)
        val e = Instant.ofEpochMilli(end).atZone(zone)
        return if (s.toLocalDate() == e.toLocalDate())
            "${dFmt.format(s)} ${hm.format(s)} → ${hm.format(e)}"
        else "${dFmt.format(s)} ${hm.format(s)} → ${dFmt.format(e)} ${hm.format(e)}"
    }
}
