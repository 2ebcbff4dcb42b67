package com.braretix.coachsante.experiments

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * Une mini-expérimentation personnelle.
 *
 * Tout sauf `id`, `title`, `days`, `start` a une valeur par défaut.
 */
@Serializable
data class Experiment(
    val id: String,
    val templateKey: String? = null,
    val title: String,
    val description: String = "",
    val days: Int,                           // durée prévue (jours)
    val start: String,                       // ISO LocalDate
    val createdAt: Long = 0L,
    val stoppedOn: String? = null,           // date d'arrêt anticipé (ISO), sinon null
    val trackAdherence: Boolean = true,
    /** Observance quotidienne : ISO LocalDate → fait ce jour-là ? */
    val adherence: Map<String, Boolean> = emptyMap(),
) {
    val startDate: LocalDate get() = LocalDate.parse(start)
    /**
     * Inclusive end: days = 7 gives start + 6.
     */
    val plannedEnd: LocalDate get() = startDate.plusDays(days - 1L)

    /**
     * Dernier jour effectivement observé : on coupe à [stoppedOn] s'il y a eu un
     * arrêt anticipé lisible, sans dépasser la fin prévue.
     */
    val lastDay: LocalDate
        get() = stoppedOn?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.let { minOf(it, plannedEnd) } ?: plannedEnd

    /**
     * Both bounds inclusive; any stoppedOn makes it inactive.
     */
    fun isActive(today: LocalDate): Boolean =
        stoppedOn == null && !today.isAfter(plannedEnd) && !today.isBefore(startDate)

    /**
     * Any non-null stoppedOn counts as finished, even an unreadable one that lastDay ignores.
     */
    fun isFinished(today: LocalDate): Boolean = stoppedOn != null || today.isAfter(plannedEnd)

    /** Jour courant en compte de 1..days (borné). */
    fun dayIndex(today: LocalDate): Int =
        (ChronoUnit.DAYS.between(startDate, today) + 1L)
            .toInt()
            .coerceIn(1, days)

    /** Réponse du jour [d], ou null si pas encore cochée. */
    fun doneOn(d: LocalDate): Boolean? = adherence[d.toString()]

    /**
     * Taux d'observance sur la période VÉCUE : réalisés / jours cochés.
     * Les jours non cochés ne sont pas comptés.
     * null si aucun jour de la période n'a été coché.
     */
    fun adherenceRate(): Double? {
        // Unparsable keys and days outside start..lastDay are dropped, so answers after an early
        // stop do not count.
        val answered = adherence.filterKeys { key ->
            val d = runCatching { LocalDate.parse(key) }.getOrNull() ?: return@filterKeys false
            !d.isBefore(startDate) && !d.isAfter(lastDay)
        }
        // Also avoids dividing by zero.
        if (answered.isEmpty()) return null
        // Between 0.0 and 1.0; for example, 3 done out of 4 answered gives 0.75.
        return answered.values.count { it }.toDouble() / answered.size
    }
}
