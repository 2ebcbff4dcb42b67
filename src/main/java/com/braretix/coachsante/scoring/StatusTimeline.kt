package com.braretix.coachsante.scoring

import java.time.LocalDate

/**
 * Temporalité des ères de santé (cœur pur, testable).
 *
 * Modèle : chaque période est une plage [start, end[ (end nul = en cours). Le statut à un
 * instant [t] est porté par la période la plus récente qui le couvre. Réactiver arrête la
 * période en cours et n'en ouvre pas de nouvelle. Chaque période est annulable par son
 * [StatusPeriod.start]. Une période peut être créée rétroactivement avec un [start] passé explicite.
 */
object StatusTimeline {

    /**
     * Durée minimale d'une ère pour qu'elle marque une journée (grisée) ou figure dans [breaks] : 1 h.
     * Une ère plus courte est ignorée pour ces affichages (le statut du présent reste porté par [current]).
     */
    const val MIN_DAY_MARK_MS = 3_600_000L

    /** Priorité d'affichage quand plusieurs ères se recouvrent sur la même journée (la plus « sévère »). */
    private val PRIORITY = listOf(StatusKind.SICK, StatusKind.INJURED, StatusKind.PAUSED)

    /** Période couvrant [t] (la plus récente si elles se chevauchent) ; null = ACTIVE. */
    fun at(periods: List<StatusPeriod>, t: Long): StatusPeriod? =
        periods.filter { it.covers(t) }.maxByOrNull { it.start }

    /**
     * Statut courant pour l'affichage. Un « réactiver » n'est PAS un ACTIVE explicite (c'est l'absence
     * d'ère) : il arrête la période en cours et on tombe naturellement en ACTIVE.
     */
    fun current(periods: List<StatusPeriod>, now: Long): StatusKind =
        at(periods, now)?.kind ?: StatusKind.ACTIVE

    /**
     * Période dont le tag s'affiche sur la carte d'un jour.
     * Ne tag que si l'ère recouvre le jour ET dure au moins [MIN_DAY_MARK_MS] ; en cas de plusieurs
     * candidates, la première selon [PRIORITY].
     */
    fun forDay(periods: List<StatusPeriod>, date: LocalDate, clock: DayClock): StatusPeriod? {
        val from = clock.dayStart(date)
        // The next day's start is the exclusive end, so the day length follows the clock rather
        // than a fixed 24 h.
        val to = clock.dayStart(date.plusDays(1))
        val touching = periods.filter {
            // An open period counts as lasting forever, so an ongoing era passes the 1 h minimum
            // even if it started minutes ago.
            it.kind != StatusKind.ACTIVE && it.overlaps(from, to) &&
                (it.end ?: Long.MAX_VALUE) - it.start >= MIN_DAY_MARK_MS
        }
        // Severity, not recency, picks the tag: SICK before INJURED before PAUSED. A kind missing
        // from PRIORITY is never returned.
        return PRIORITY.firstNotNullOfOrNull { kind -> touching.firstOrNull { it.kind == kind } }
    }

    /** Ajoute une période [kind] sur [from;to[ (posable rétroactivement). No-op si vide ou ACTIVE. */
    fun addRange(
        periods: List<StatusPeriod>,
        kind: StatusKind,
        from: Long,
        to: Long,
        note: String? = null,
    ): List<StatusPeriod> =
        if (to <= from || kind == StatusKind.ACTIVE) periods
        else (periods + StatusPeriod(kind, from, to, note = note)).sortedBy { it.start }

    /** Annule une période par son [start]. */
    fun remove(periods: List<StatusPeriod>, start: Long): List<StatusPeriod> =
        periods.filter { it.start != start }

    /**
     * Périodes non actives, les plus récentes en tête. Seules les ères d'au moins [MIN_DAY_MARK_MS]
     * y figurent.
     */
    fun breaks(periods: List<StatusPeriod>): List<StatusPeriod> =
        periods.filter { it.kind != StatusKind.ACTIVE && (it.end ?: Long.MAX_VALUE) - it.start >= MIN_DAY_MARK_MS }.sortedByDescending { it.start }

    /**
     * Pose [kind] à l'instant [now] jusqu'à [until] (posable rétroactivement).
     * Toute période en cours à [now] est d'abord fermée à [now] (pas de chevauchement) ; les périodes
     * devenues de durée nulle ou négative sont retirées. [kind] = ACTIVE = réactiver, sans nouvelle ère.
     */
    fun set(
        periods: List<StatusPeriod>,
        kind: StatusKind,
        now: Long,
        until: Long?,
        area: InjuryArea? = null,
        note: String? = null,
    ): List<StatusPeriod> {
        // Only the period covering now is cut at now, so earlier history stays intact. One that
        // started exactly at now becomes zero-length and is dropped below.
        val closed = periods.map { if (it.covers(now)) it.copy(end = now) else it }
            .filter { it.end == null || it.end > it.start }
        // ACTIVE adds nothing, because having no covering period already reads as ACTIVE in
        // current(). The list is appended, not sorted; at() picks by start, so order does not
        // matter there.
        return if (kind == StatusKind.ACTIVE) closed
        else closed + StatusPeriod(kind, now, until, area = area, note = note)
    }
}
