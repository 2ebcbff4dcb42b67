package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Action rapide : libellé, icône optionnelle, drapeau compagnon et callback au clic. */
data class QuickAction(
    val label: String,
    val icon: ImageVector?,
    val companion: Boolean = false,
    val onClick: () -> Unit,
)
