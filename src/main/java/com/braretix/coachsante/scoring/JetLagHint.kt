/*
 * Flags jet lag, with a minute shift defaulting to zero.
 */
package com.braretix.coachsante.scoring

data class JetLagHint(
    val jetLag: Boolean,
    val shiftMin: Int = 0
)
