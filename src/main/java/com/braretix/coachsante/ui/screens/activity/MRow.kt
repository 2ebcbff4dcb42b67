/*
 * Immutable value holding one muscle group's optional status, color, text value, level, key, sort
 * number and a last flag.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.components.MuscleGroup

data class MRow(
    val group: MuscleGroup,
    val status: String?,
    val color: Color,
    val value: String,
    val level: Float,
    val key: String,
    val sort: Double,
    val last: Boolean = false,
)
