/*
 * Immutable pairing of a label, a numeric value and a display colour.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color

data class BarValue(
    val label: String,
    val value: Double,
    val color: Color,
)
