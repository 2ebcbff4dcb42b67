package com.braretix.coachsante.scoring

import kotlin.ranges.ClosedFloatingPointRange

/**
 * État de charge d'entraînement.
 *
 * @param acute charge aiguë
 * @param chronic charge chronique
 * @param ratio aiguë/chronique ; null quand il n'est pas disponible
 * @param optimal plage « zone de progression »
 * @param days jours portés en historique
 */
data class LoadState(
    val acute: Double,
    val chronic: Double,
    val ratio: Double?,
    val optimal: ClosedFloatingPointRange<Double>,
    val status: LoadStatus,
    val days: Int,
)
