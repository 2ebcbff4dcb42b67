package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Une page de la grille (dans le panneau « Pages »). */
data class PanelPage(val label: String, val icon: ImageVector, val route: String)
