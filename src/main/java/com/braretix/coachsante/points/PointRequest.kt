package com.braretix.coachsante.points

import java.time.LocalDate

/** Ce qu'un déclencheur a détecté : un point à générer ou à régénérer. */
data class PointRequest(
    val kind: String,
    val sourceKey: String,
    /** Version de la séance source (0 pour les kinds non liés à une séance). */
    val sourceModified: Long,
    val day: LocalDate,
    val focusLabel: String,
    val workoutId: String? = null,
    val staleReason: String? = null,
    val recovery: Int? = null,
    /** Pré-instructions déjà rédigées. */
    val instructions: String? = null,
)
