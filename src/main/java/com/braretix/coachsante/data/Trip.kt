package com.braretix.coachsante.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.Serializable

/**
 * Un voyage déclaré : fuseau de destination, nuits de décalage horaire et rythme associé.
 */
@Serializable
data class Trip(
    /** Début du voyage, millis d'instant absolu (appliqué à l'heure d'arrivée déclarée). */
    val start: Long,
    /** Fin du voyage en millis ; null = sans date de retour connue. */
    val end: Long? = null,
    val zoneId: String,
    /** Offset de la destination, en minutes. */
    val offsetMin: Int,
    /** true = suivre l'heure locale (par défaut). */
    val useLocal: Boolean = true,
    /** Date de fin de vacances, ou null. */
    val vacationUntil: String? = null,
    /** Nuits de décalage horaire, sous forme de dates ISO (LocalDate.toString). */
    val jetLagNights: List<String> = emptyList(),
    /** Rythme associé au voyage, ou null. */
    val rhythm: String? = null,
) {
    companion object {
        /**
         * arrival/departure = heure LOCALE au fuseau de destination (offsetMin).
         * Retourne null si le départ n'est pas après l'arrivée. Par défaut, jetLagNights =
         * les lendemains du jour d'arrivée et du jour de départ.
         */
        fun declared(
            arrival: LocalDateTime,
            departure: LocalDateTime,
            offsetMin: Int,
            jetLagNights: List<LocalDate>? = null,
        ): Trip? {
            // Throws DateTimeException beyond ±18 hours. For example, 120 minutes gives +02:00. No
            // daylight-saving shift applies.
            val off = ZoneOffset.ofTotalSeconds(offsetMin * 60)
            val start = arrival.toInstant(off).toEpochMilli()
            val end = departure.toInstant(off).toEpochMilli()
            // An equal start and end is also rejected.
            if (end <= start) return null
            // If arrival and departure fall on the same date, both default nights are the same
            // date, so the list holds a duplicate.
            val nights = jetLagNights ?: listOf(
                arrival.toLocalDate().plusDays(1),
                departure.toLocalDate().plusDays(1),
            )
            // zoneId holds the fixed offset's id, such as "+02:00", or "Z" when offsetMin is 0. It
            // is not a region id.
            return Trip(
                start = start, end = end,
                zoneId = off.id, offsetMin = offsetMin,
                useLocal = true,
                jetLagNights = nights.map { it.toString() },
            )
        }
    }
}
