package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/**
 * Une action telle qu’elle s’affiche sur la montre, avec sa progression
 * ([done] sur [total]).
 */
@Serializable
data class WatchExercise(
    val uid: String,
    val name: String,
    val done: Int,
    val total: Int,
    /** Vrai quand cette action est l’action en cours. */
    val current: Boolean = false,
)
