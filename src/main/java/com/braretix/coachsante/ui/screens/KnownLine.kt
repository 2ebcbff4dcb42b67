/*
 * One displayed row: icon, label, value and whether the value is known.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class KnownLine(
    val icon: ImageVector,
    val label: String,
    val value: String,
    val known: Boolean,
)
