/*
 * Holds a day's icon, colour and planned flag; missed defaults to false when omitted.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class DayKind(
    val icon: ImageVector,
    val color: Color,
    val planned: Boolean,
    val missed: Boolean = false,
)
