package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/** Musique du téléphone pour l'écran « son » de la montre. */
@Serializable
data class WatchMusic(
    val title: String? = null,
    val artist: String? = null,
    val app: String? = null,
    val playing: Boolean = false,
    /** Volume du canal Musique, 0–100. */
    val volume: Int = 0,
    /** Accès aux sessions média accordé (écouteur de notifications). */
    val access: Boolean = false,
    /** Pochette JPEG 96×96 en Base64. */
    val artwork: String? = null,
)
