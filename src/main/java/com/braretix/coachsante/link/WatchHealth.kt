package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/**
 * Le petit résumé de santé de la montre : un titre, un niveau, des valeurs
 * clés et une courte consigne.
 */
@Serializable
data class WatchHealth(
    val headline: String,
    val level: Int = 0,
    val vitals: List<Vital> = emptyList(),
    val advice: String = "",
)
