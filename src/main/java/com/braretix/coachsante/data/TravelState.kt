package com.braretix.coachsante.data

import com.braretix.coachsante.scoring.JetLagHint
import kotlinx.serialization.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

@Serializable
data class TravelState(
    /** ZoneId du « home » ; repli sur Europe/Paris si absent ou invalide. */
    val homeZone: String? = null,
    val trips: List<Trip> = emptyList(),
    val pending: PendingZone? = null,
    /** Epoch-ms jusqu'auquel la détection reste en pause. */
    val quietUntil: Long = 0L,
    /** Offset (min) vu en clôturant le dernier voyage. Null = inconnu. */
    val dismissedOffsetMin: Int? = null,
) {
    val home: ZoneId get() = homeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: ZoneId.of("Europe/Paris")

    /**
     * If several trips are open, only the last one counts as active.
     */
    val activeTrip: Trip? get() = trips.lastOrNull { it.end == null }
    val homeLabel: String get() = TimeLabels.city(home)

    /** Plages [[Trip.start], end ?: Long.MAX_VALUE] des voyages vécus à l'heure maison (useLocal=false). */
    val forceHomeRanges: List<LongRange>
        get() = trips.filter { !it.useLocal }.map { it.start..(it.end ?: Long.MAX_VALUE) }

    /**
     * Segments pour [com.braretix.coachsante.scoring.DayClock] des voyages à l'heure du lieu
     * (useLocal=true), décalage en secondes.
     */
    val declaredSegments: List<com.braretix.coachsante.scoring.DayClock.Segment>
        get() = trips.filter { it.useLocal }.map {
            com.braretix.coachsante.scoring.DayClock.Segment(it.start, it.end ?: Long.MAX_VALUE, it.offsetMin * 60)
        }

    /** Indice de décalage horaire pour la nuit [date], ou null hors de toute fenêtre de voyage terminé. */
    fun jetLagHint(date: LocalDate): JetLagHint? {
        return trips.firstNotNullOfOrNull { t ->
            val edm = t.jetLagNights.ifEmpty { return@firstNotNullOfOrNull null }
            val deptDay = Instant.ofEpochMilli(t.start).atOffset(ZoneOffset.ofTotalSeconds(t.offsetMin * 60)).toLocalDate()
            // Fenêtre : du jour de départ jusqu'à 3 jours après le jour de retour.
            val returnDay = t.end?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.ofTotalSeconds(t.offsetMin * 60)).toLocalDate() }
            // A trip still open has no return day, so it yields no hint.
            val lastDay = returnDay?.plusDays(3) ?: return@firstNotNullOfOrNull null
            if (date < deptDay || date > lastDay) return@firstNotNullOfOrNull null
            // Inside the window but not a listed night: the hint carries false.
            if (!edm.contains(date.toString())) return@firstNotNullOfOrNull JetLagHint(false)
            // Home offset is read at the departure instant, so a later home DST change is ignored.
            val homeOff = home.rules.getOffset(Instant.ofEpochMilli(t.start)).totalSeconds / 60
            // The sign flips after return: trip +540 and home +60 give 480 up to the return day,
            // then -480.
            JetLagHint(true, if (returnDay != null && date > returnDay) homeOff - t.offsetMin else t.offsetMin - homeOff)
        }
    }
}
