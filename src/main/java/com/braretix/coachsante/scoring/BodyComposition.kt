package com.braretix.coachsante.scoring

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Composition corporelle : masse maigre avec comblement à partir du % de graisse quotidien. */
object BodyComposition {

    private fun day(zone: ZoneId, t: Long): LocalDate =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate()

    /**
     * Masse maigre quotidienne : les jours sans masse maigre mesurée, elle est déduite du % de graisse
     * et de la pesée la plus proche du même jour (poids × (1 − %gras)). Les vraies mesures l'emportent
     * toujours, et les valeurs déduites sont repérées pour être signalées.
     */
    fun leanMass(
        weight: List<Pair<Long, Double>>,
        bodyFatPct: List<Pair<Long, Double>>,
        measured: List<Pair<Long, Double>>,
        zone: ZoneId,
    ): Lean {
        val measuredDays = measured.map { day(zone, it.first) }.toSet()
        val weightsByDay = weight.groupBy { day(zone, it.first) }
        val derived = bodyFatPct.mapNotNull { (t, fat) ->
            if (fat <= 0.0 || fat >= 70.0) return@mapNotNull null
            if (day(zone, t) in measuredDays) return@mapNotNull null          // déjà une vraie mesure ce jour-là
            // Only weigh-ins from the same local day count; none that day means no derived point.
            val w = weightsByDay[day(zone, t)]?.minByOrNull { kotlin.math.abs(it.first - t) }
                ?: return@mapNotNull null
            t to (1.0 - fat / 100.0) * w.second
        }.distinctBy { day(zone, it.first) to it.first }
        val points = (measured + derived).sortedBy { it.first }
        return Lean(points, derived.map { it.first }.toSet())
    }

    /** Masse maigre tracée ; [derived] liste les timestamps déduits de la graisse (à signaler). */
    data class Lean(val points: List<Pair<Long, Double>>, val derived: Set<Long>)
}
