package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/** Une constante vitale (ex. "FC repos" / "58 bpm" / hors-plage). */
@Serializable
data class Vital(
    val label: String,
    val value: String,
    /** vrai si la valeur sort de l'intervalle de référence. */
    val out: Boolean,
    /** variation vs la base perso (ex. "↑ 6") — vide par défaut. */
    val delta: String = "",
    /** référence perso (valeur habituelle) — vide par défaut. */
    val usual: String = "",
    /** vrai = légèrement hors plage habituelle. */
    val mild: Boolean = false,
)
