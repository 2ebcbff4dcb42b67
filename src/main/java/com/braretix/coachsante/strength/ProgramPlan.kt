package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Modèle de rotation d'un programme de séries.
 *
 * Le coach fixe une **rotation** ordonnée sur des séries perso. Une série
 * mise en pause ([paused]) est sautée.
 *
 * - [period] : granularité du pas de la rotation.
 * - [every] : fréquence — nombre de périodes par pas ; défaut 1 (chaque
 *   période bascule).
 * - [anchor] : point de départ du compteur, absent par défaut.
 * - [uses] : snapshot des « usages » du programme.
 */
@Serializable
data class ProgramPlan(
    /** Ordre de rotation des séries (ids `sp-…`). */
    val rotation: List<String> = emptyList(),
    val period: RotationPeriod = RotationPeriod.WEEK,
    /** Fréquence : nombre de périodes par pas. Défaut 1. */
    val every: Int = 1,
    val anchor: String? = null,
    /** Séries en pause (id `sp-…`) — sautées dans la rotation. */
    val paused: Set<String> = emptySet(),
    /** Snapshot des paramètres d'un usage. */
    val uses: List<ProgramUse> = emptyList(),
)
