package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Famille visuelle d'une quick-action. */
private data class QuickLook(
    val fill: Brush,
    val border: Color?,
    val icon: Color,
    val hero: Boolean = false,
    val night: Boolean = false,
)
