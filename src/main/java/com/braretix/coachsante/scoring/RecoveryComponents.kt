package com.braretix.coachsante.scoring

/**
 * Composantes du score de récupération.
 *
 * Pur JVM : aucune dépendance Android.
 */
data class RecoveryComponents(
    val zHrv: Double?,
    val zRhr: Double?,
    val zSleep: Double?,
    val zResp: Double?,
    val zTemp: Double?,
    /** FC nocturne utilisée plutôt que la fréquence de repos quotidienne. */
    val hrNocturnal: Boolean = false,
    /** Poids appliqués aux composantes. */
    val weights: List<Double> = emptyList(),
    /** Composante d'effort récent ; null si absente. */
    val zPrevEffort: Double? = null,
    /** Composante de dette de sommeil ; null si absente. */
    val zDebt: Double? = null,
    /** Nuits de la base de VFC utilisées pour ce score. */
    val hrvBaseNights: Int = 0,
) {
    /** Ligne de base de VFC encore provisoire (1 à 6 nuits). */
    val hrvProvisional: Boolean get() = zHrv != null && hrvBaseNights in 1..6
}
