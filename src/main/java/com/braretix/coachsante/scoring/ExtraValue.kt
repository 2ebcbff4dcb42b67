package com.braretix.coachsante.scoring

/**
 * Valeur brute d'une métrique supplémentaire sur une fenêtre de temps.
 */
data class ExtraValue(
    val kind: String,
    val start: Long,
    val end: Long,
    val value: Double,
    val origin: String,
)
