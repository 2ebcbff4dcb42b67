package com.braretix.coachsante.ui.screens.strength

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry of an Orbe-styled menu. */
class OrbeMenuItem(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
