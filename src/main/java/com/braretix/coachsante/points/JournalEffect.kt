package com.braretix.coachsante.points

/** Effet d'une entrée du journal sur la récup. */
data class JournalEffect(
    val label: String,
    /** Nombre de jours où le toggle était actif. */
    val yes: Int,
    /** Nombre de jours où il était inactif. */
    val no: Int,
    /** Moy(récup jours actifs) − Moy(récup jours inactifs). */
    val recoveryDiff: Double,
)
