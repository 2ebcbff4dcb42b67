package com.braretix.coachsante.ui.theme

import com.braretix.coachsante.sport.GeoPoint
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Calendrier du thème automatique : bascule clair/sombre aux heures de lever et de coucher
 * du soleil, calculées à l'endroit où l'on se trouve, au jour le jour. Sans lieu connu, on
 * retombe sur les horaires fixes.
 *
 * Toutes les entrées se passent en paramètre : la logique est déterministe.
 */
object AutoSchedule {

    /** Réglages de repli : clair 07:00, sombre 18:30. */
    val FIXED_LIGHT: LocalTime = LocalTime.of(7, 0)
    val FIXED_DARK: LocalTime = LocalTime.of(18, 30)

    /** Un instant où l'apparence bascule. */
    data class Switch(
        val at: Instant,
        /** `true` : passage au clair ; `false` : passage au sombre. */
        val toLight: Boolean,
    )

    /** Décision calculée à un instant donné. */
    data class State(
        /** Apparence à appliquer dès maintenant. */
        val light: Boolean,
        /** Prochain basculement dans la fenêtre examinée (null = aucun). */
        val next: Switch?,
        /** Repli en période polaire : soleil toujours haut / toujours bas aujourd'hui. */
        val polar: SunDay? = null,
    )

    /**
     * Décide l'apparence et le prochain basculement à l'instant [now] (heure locale [zone]).
     *
     * - Avec [place] : horaires de soleil de la position, jour par jour (veille, aujourd'hui,
     *   et deux jours en avant pour voir le prochain basculement).
     * - Sans [place] : horaires fixes [FIXED_LIGHT]/[FIXED_DARK].
     * - Les jours polaires n'ont pas de basculement.
     */
    fun state(now: Instant, place: GeoPoint?, zone: ZoneId): State {
        val today = now.atZone(zone).toLocalDate()
        // From yesterday to two days ahead: before today's first switch, yesterday's last switch
        // gives the current appearance (at 03:00 with fixed times, yesterday's 18:30 makes it
        // dark).
        val switches = (-1..2).flatMap { offset ->
            switchesOf(today.plusDays(offset.toLong()), place, zone)
        }.sortedBy { it.at }
        // isAfter is strict, so a switch exactly at now counts as current, not next.
        val current = switches.lastOrNull { !it.at.isAfter(now) }
        val next = switches.firstOrNull { it.at.isAfter(now) }
        if (current != null) return State(light = current.toLight, next = next)
        // Aucun basculement passé dans la fenêtre : l'apparence se déduit du jour polaire
        // ou, à défaut, du sens du prochain basculement.
        val day = place?.let { SunTimes.of(today, it, zone) }
        val light = when {
            day is SunDay.AlwaysDown -> false
            day is SunDay.AlwaysUp -> true
            // A coming switch to light means it is dark now.
            next != null -> !next.toLight
            else -> true
        }
        return State(light = light, next = next, polar = day.takeIf { it !is SunDay.Times })
    }

    /** Basculements d'un jour donné (ordre chronologique). */
    private fun switchesOf(date: LocalDate, place: GeoPoint?, zone: ZoneId): List<Switch> {
        if (place == null) {
            // In a daylight-saving gap, ZonedDateTime.of moves the time forward by the gap; in an
            // overlap it keeps the earlier offset.
            return listOf(
                Switch(ZonedDateTime.of(date, FIXED_LIGHT, zone).toInstant(), toLight = true),
                Switch(ZonedDateTime.of(date, FIXED_DARK, zone).toInstant(), toLight = false),
            )
        }
        return when (val day = SunTimes.of(date, place, zone)) {
            is SunDay.Times -> listOf(
                Switch(day.sunrise, toLight = true),
                Switch(day.sunset, toLight = false),
            )
            // Jour polaire : pas de basculement ce jour-là.
            else -> emptyList()
        }
    }

    /** Heure locale lisible pour l'interface : « 7 h 05 ». */
    fun clock(t: LocalTime): String = "${t.hour} h ${t.minute.toString().padStart(2, '0')}"

    /** Phrase d'état du réglage : « Clair à partir de 7 h 05 », « Sombre demain à 18 h 12 »… */
    fun summary(s: State, now: Instant, zone: ZoneId): String {
        val next = s.next
        if (next == null) {
            // polar is set only when no switch is at or before now, so other states fall through
            // to the plain label.
            return when (s.polar) {
                SunDay.AlwaysUp -> "Soleil toute la journée : clair"
                SunDay.AlwaysDown -> "Nuit polaire : sombre toute la journée"
                else -> if (s.light) "Clair" else "Sombre"
            }
        }
        val zt = next.at.atZone(zone)
        // Counts calendar days in the zone, not 24-hour spans: from 23:00 to 07:00 the next
        // morning gives 1, "demain".
        val days = zt.toLocalDate().toEpochDay() - now.atZone(zone).toLocalDate().toEpochDay()
        val what = if (next.toLight) "Clair" else "Sombre"
        val time = clock(zt.toLocalTime())
        return when (days) {
            0L -> "$what à partir de $time"
            1L -> "$what demain à $time"
            else -> "$what le ${zt.dayOfMonth}/${zt.monthValue} à $time"
        }
    }
}
