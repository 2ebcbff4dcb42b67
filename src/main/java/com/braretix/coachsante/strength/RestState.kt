package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceAtLeast

/**
 * État durable du minuteur de récupération. Le temps écoulé effectif se calcule
 * en retirant les pauses cumulées ; ainsi la pause fonctionne sans réécrire
 * le startedAt.
 */
@Serializable
data class RestState(
    val afterSetUid: String,
    /** Instant de FIN de série (ancrage du décompte). */
    val startedAt: Long,
    val plannedSec: Int,
    val pausedAt: Long? = null,
    /** Pauses déjà ENGRANGÉES — somme des tronçons finis. */
    val pausedTotalMs: Long = 0L,
    /** Ajustement CUMULÉ, en secondes, ajouté à [plannedSec]. */
    val adjustSec: Int = 0,
) {
    /**
     * The 1000L factor makes the product a Long, so large totals don't wrap as Int. For example,
     * plannedSec 90 with adjustSec -15 gives 75000 ms. A negative total makes remainingMs clamp to
     * 0.
     */
    fun totalMs() = (plannedSec + adjustSec) * 1000L

    /** Ce qui s'est HONNÊTEMENT passé : repos engrangé, sans le temps en pause. */
    fun elapsedMs(now: Long): Long =
        ((pausedAt ?: now) - startedAt - pausedTotalMs).coerceAtLeast(0)

    /** Durée restante du minuteur vs le total en cours (planned + ajustements). */
    fun remainingMs(now: Long): Long = (totalMs() - elapsedMs(now)).coerceAtLeast(0)

    /** Instant d'alarme, décalé du temps en pause ; null si en pause (pas d'alarme). */
    fun endsAt(): Long? = if (pausedAt != null) null else startedAt + pausedTotalMs + totalMs()
}
