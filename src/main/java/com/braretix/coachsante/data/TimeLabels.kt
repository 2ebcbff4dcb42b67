package com.braretix.coachsante.data

import java.time.Instant
import java.time.ZoneId

/**
 * Étiquettes de lieu/fuseau : ville déduite du ZoneId, décalage UTC,
 * et décalage par rapport au fuseau de la maison.
 */
object TimeLabels {

    /** Ville ou région dérivée d'un ZoneId (`Europe/Rome` → « Rome »). */
    fun city(zone: ZoneId): String = zone.id.substringAfterLast('/').replace('_', ' ')

    /** Étiquette de décalage UTC (`+120` → « UTC+2 », `-540` → « UTC−9 », `0` → « UTC+0 »). */
    fun utc(offsetMin: Int): String {
        // The sign is taken before abs and uses U+2212, so −30 gives "UTC−0:30".
        val sign = if (offsetMin < 0) "−" else "+"
        val abs = Math.abs(offsetMin)
        val h = abs / 60
        val m = abs % 60
        val tail = if (m != 0) ":%02d".format(m) else ""
        return "UTC$sign$h$tail"
    }

    /**
     * Décalage : offset du lieu moins l'offset de la maison à l'instant [at],
     * en heures (et minutes si le delta n'est pas une heure entière).
     */
    fun shift(offsetMin: Int, home: ZoneId, at: Long): String {
        val homeOff = home.rules.getOffset(Instant.ofEpochMilli(at)).totalSeconds
        // The home offset is in seconds and is read at [at], so DST changes the result. Place +60
        // against home +120 gives −60, shown as "−1 h".
        val delta = offsetMin - homeOff / 60
        // abs is applied before splitting, so −90 renders "−1 h 30".
        val h = if (delta % 60 == 0) "${Math.abs(delta) / 60} h"
        else "%d h %02d".format(Math.abs(delta) / 60, Math.abs(delta) % 60)
        val sign = if (delta >= 0) "+" else "−"
        return "$sign$h par rapport à ${city(home)}"
    }
}
