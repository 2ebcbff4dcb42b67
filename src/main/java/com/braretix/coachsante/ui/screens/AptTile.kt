/*
 * Holds one tile's display data: label, value with optional suffix, and a sub-line, each with its
 * color.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O

internal data class AptTile(
    val label: String, val labelColor: Color, val value: String, val valueColor: Color = O.text,
    val suffix: String? = null, val sub: String, val subColor: Color = O.text3,
)
