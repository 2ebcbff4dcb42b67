package com.braretix.coachsante.points

/**
 * A point already stored for a source key; the trigger compares its source version against new
 * requests.
 */
data class ExistingPoint(
    val id: Long,
    /** Version de la donnée source déjà couverte par ce point. */
    val sourceModified: Long,
    val stale: Boolean,
    /** Score de récup à cette date. */
    val recovery: Int? = null,
)
