package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The look of a section card: its [subtitle], an optional [icon], the accent [color] and the [bg] brush.
 */
internal data class SectionLook(
    val subtitle: String,
    val icon: ImageVector?,
    val color: Color,
    val bg: Brush,
)
