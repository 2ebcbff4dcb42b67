package com.braretix.coachsante.scoring

/**
 * L'écart associé à une étiquette [key], avec son intervalle de confiance.
 *
 * [yesCount] et [noCount] comptent les observations avec et sans l'étiquette ; tant qu'il n'y en a
 * pas assez des deux côtés, l'écart n'est pas considéré comme établi.
 */
data class TagImpact(
    val key: String,
    val yesCount: Int,
    val noCount: Int,
    /** Écart moyen associé à l'étiquette. */
    val impactPct: Double?,
    val ciLow: Double?,
    val ciHigh: Double?,
) {
    /** Assez de nuits des deux côtés pour que l'intervalle veuille dire quelque chose. */
    val unlocked: Boolean get() = yesCount >= 5 &&
        noCount >= 5

    /** L'intervalle traverse zéro : l'effet peut ne pas exister. On le montre, on ne l'affirme pas. */
    val lowConfidence: Boolean
        get() = unlocked && (ciLow == null || ciHigh == null || (ciLow <= 0 && ciHigh >= 0))
}
