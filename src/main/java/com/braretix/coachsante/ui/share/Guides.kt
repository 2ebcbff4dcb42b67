package com.braretix.coachsante.ui.share

import androidx.compose.ui.geometry.Offset

/** Guides d'alignement et mesure. */
internal data class Guides(
    val xs: List<Float> = emptyList(),   // X des lignes verticales
    val ys: List<Float> = emptyList(),   // Y des lignes horizontales
    val center: Offset = Offset.Zero,
    val angle: Float? = null,            // angle mesuré
    val len: Float = 0f,
    val label: String? = null
)
