package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Famille visuelle d'une quick-action. */
internal data class QuickLook(
    val fill: Brush,
    val border: Color? = null,
    val icon: Color,
    val hero: Boolean = false,
    val night: Boolean = false,
)
