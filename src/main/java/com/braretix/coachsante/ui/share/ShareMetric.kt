package com.braretix.coachsante.ui.share

import androidx.compose.ui.graphics.Color

/** Un chiffre de la story : libellé, valeur, unité, couleur, et sa part de 0 à 1 pour une jauge. */
data class ShareMetric(
    val label: String,
    val value: String,
    val unit: String? = null,
    val color: Color,
    val fraction: Float? = null,
)
