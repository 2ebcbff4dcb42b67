package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persistance de l'état de voyage (stockage `kv`) et détection des changements de fuseau.
 * La détection couvre DEUX entrées : le changement de fuseau SYSTÈME ([onSystemZone]) et
 * l'heure d'une donnée observée dans un AUTRE fuseau ([onDataOffset]).
 */
class TravelStore(private val db: AppDatabase) {

    fun observe(): Flow<TravelState> =
        db.kv().observe(KEY).map { decode(it) }

    suspend fun get(): TravelState = decode(db.kv().get(KEY))

    private suspend fun save(s: TravelState) {
        db.kv().put(KvEntity(KEY, storeJson.encodeToString(TravelState.serializer(), s)))
    }

    /**
     * Initialise `homeZone` au fuseau système s'il n'y a pas encore de maison.
     */
    suspend fun ensureHome(system: ZoneId): TravelState {
        val s = get()
        // The home zone is set once and never replaced here.
        if (s.homeZone != null) return s
        val state = s.copy(homeZone = system.id)
        save(state)
        return state
    }

    /** Nouveau fuseau SYSTÈME détecté → éventuellement une question semi‑auto. */
    suspend fun onSystemZone(system: ZoneId, now: Long = System.currentTimeMillis()): PendingZone? {
        val s = ensureHome(system)
        // An unanswered question is handed back unchanged, even during the quiet period, so only
        // one question is pending at a time and nothing is saved again.
        if (s.pending != null) return s.pending
        if (now < s.quietUntil) return null

        val instant = Instant.ofEpochMilli(now)
        // Offsets are compared in whole minutes (e.g. +05:30 gives 330), not by zone id. A zone
        // with the home offset therefore counts as home.
        val offMin = system.rules.getOffset(instant).totalSeconds / 60
        val homeOff = s.home.rules.getOffset(instant).totalSeconds / 60
        val active = s.activeTrip

        val proposed: PendingZone? = when {
            // Départ : décalage différent de la maison et du voyage actif.
            offMin != homeOff && (active == null || active.offsetMin != offMin) ->
                PendingZone(PendingZone.Kind.AWAY, system.id, offMin, now)
            offMin == homeOff && active != null ->
                PendingZone(PendingZone.Kind.RETURN, system.id, offMin, now)
            active != null && active.vacationUntil != null &&
                java.time.LocalDate.parse(active.vacationUntil)
                    .isBefore(java.time.LocalDate.now(system)) ->
                // Date de fin de séjour déclarée dépassée : on invite à noter le retour.
                PendingZone(PendingZone.Kind.RETURN, system.id, offMin, now)
            else -> null
        }
        if (proposed != null) save(s.copy(pending = proposed))
        return proposed
    }

    /**
     * Décalage observé sur l'heure d'une donnée → éventuellement une question semi‑auto.
     * [at] est l'heure de l'échantillon ; un échantillon de plus de 36 h est ignoré. On ne
     * redemande pas si le décalage observé est celui déjà écarté (`dismissedOffsetMin`).
     */
    suspend fun onDataOffset(offsetMin: Int, at: Long, now: Long = System.currentTimeMillis()): PendingZone? {
        val s = get()
        // Without a home zone, ensureHome has never run, so data offsets are ignored until the
        // system path sets one.
        if (s.homeZone == null || s.pending != null || now < s.quietUntil) return null
        // 36 h is 129 600 000 ms. The sample time, not now, is used below for the home offset.
        if (now - at > 36 * 3_600_000L) return null // vieux signal (plus de 36 h)

        val instant = Instant.ofEpochMilli(at)
        val homeOff = s.home.rules.getOffset(instant).totalSeconds / 60
        val currentOff = s.activeTrip?.offsetMin

        // Déjà connu (maison ou voyage actif) → rien à demander.
        if (offsetMin == currentOff || (currentOff == null && offsetMin == homeOff)) return null

        // Ne pas redemander ce qu'on vient de se faire repousser (même décalage).
        if (s.dismissedOffsetMin != null && offsetMin == s.dismissedOffsetMin) return null

        val kind = if (offsetMin == homeOff) PendingZone.Kind.RETURN else PendingZone.Kind.AWAY
        // An offset-based id is stored, e.g. 120 gives "+02:00".
        val p = PendingZone(kind, ZoneOffset.ofTotalSeconds(offsetMin * 60).id, offsetMin, at)
        save(s.copy(pending = p))
        return p
    }

    /** Réponse à une question de départ : clôt le voyage en cours et en ouvre un nouveau.
     *  [useLocal] = affichage local permanent ; [vacationUntil] = fin de séjour déclarée. */
    suspend fun answerAway(useLocal: Boolean, vacationUntil: java.time.LocalDate?) {
        val s = get()
        val p = s.pending ?: return
        // Every open trip is closed at the detection instant before the new one is appended, so
        // the new trip is the only open one.
        val trips = s.trips.map { t -> if (t.end == null) t.copy(end = p.detectedAt) else t }
        val trip = Trip(
            start = p.detectedAt,
            end = null,
            zoneId = p.zoneId,
            offsetMin = p.offsetMin,
            useLocal = useLocal,
            vacationUntil = vacationUntil?.toString(),
        )
        // Accepting a departure also clears dismissedOffsetMin, so a later dismissal starts fresh.
        save(s.copy(trips = trips + trip, pending = null, dismissedOffsetMin = null))
    }

    /** Porte le rythme du voyage actif (null accepté). Ré-appelable pour réviser plus tard. */
    suspend fun setRhythm(rhythm: String?) {
        val s = get()
        val active = s.activeTrip ?: return
        // Identity comparison updates only the instance returned by activeTrip, even if another
        // trip is equal to it.
        save(s.copy(trips = s.trips.map { if (it === active) it.copy(rhythm = rhythm) else it }))
    }
    /** Question écartée : un départ est accepté en affichage local, un retour est
     *  reporté de 24 h. */
    suspend fun dismissAway() {
        val s = get()
        val p = s.pending ?: return
        // A RETURN dismissal uses the wall clock for its 24 h delay, not an injectable instant.
        if (p.kind == PendingZone.Kind.AWAY) answerAway(useLocal = true, vacationUntil = null)
        else save(s.copy(pending = null, quietUntil = System.currentTimeMillis() + 24 * 3_600_000L))
    }

    /** Réponse au retour. true = « je suis rentré à la maison » → clôt le voyage ;
     *  false = « pas encore » → on remet la question après 24h (quiet).
     *  @param now  instant de fin du voyage, ou de début du délai de 24 h. */
    suspend fun answerReturn(back: Boolean, now: Long = System.currentTimeMillis()) {
        val s = get()
        if (back) {
            // Closes every open trip at the same instant.
            val trips = s.trips.map { t -> if (t.end == null) t.copy(end = now) else t }
            save(s.copy(trips = trips, pending = null))
        } else {
            // Pas encore rentré : on efface la fin de séjour déjà dépassée du voyage en cours.
            val today = java.time.LocalDate.now()
            // Dates come from the device's default zone. Clearing a past vacationUntil stops the
            // expired-stay branch of onSystemZone from asking again.
            val trips = s.trips.map { t ->
                if (t.end != null || t.vacationUntil == null) t
                else {
                    val d = java.time.LocalDate.parse(t.vacationUntil)
                    if (d.isBefore(today)) t.copy(vacationUntil = null) else t
                }
            }
            save(
                s.copy(
                    trips = trips,
                    pending = null,
                    quietUntil = now + 24 * 3_600_000L,
                ),
            )
        }
    }

    /** Ajout manuel d'un voyage PASSÉ, via [Trip.declared] ; la liste reste triée par début.
     *  [jetLagNights] = nuits de recalage, facultatives. */
    suspend fun addPastTrip(
        arrival: LocalDateTime,
        departure: LocalDateTime,
        offsetMin: Int,
        jetLagNights: List<LocalDate>? = null,
    ) {
        val s = get()
        val trip = Trip.declared(arrival, departure, offsetMin, jetLagNights) ?: return
        // Re-sorting by start keeps the list ordered when the past trip predates existing ones.
        save(s.copy(trips = (s.trips + trip).sortedBy { it.start }))
    }

    /** Supprime les voyages dont le début vaut [start]. */
    suspend fun removeTrip(start: Long) {
        val s = get()
        // Every trip with this start is removed, including duplicates.
        save(s.copy(trips = s.trips.filterNot { it.start == start }))
    }

    /**
     * Missing or unreadable JSON falls back to a default TravelState. The next save then
     * overwrites the stored value.
     */
    private fun decode(s: String?): TravelState =
        s?.let { runCatching { storeJson.decodeFromString(TravelState.serializer(), it) }.getOrNull() }
            ?: TravelState()

    companion object {
        const val KEY = "travel_state"
    }
}
