package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Granularité de la planification de rotation.
 * [WEEK] = une fois par semaine, [MONTH] = une fois par mois.
 */
@Serializable
enum class RotationPeriod(val label: String) { WEEK("semaine"), MONTH("mois") }
