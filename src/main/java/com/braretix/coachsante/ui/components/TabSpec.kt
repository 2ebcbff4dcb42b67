package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Entrée de la nav basse (route + libellé + icône). */
data class TabSpec(val route: String, val label: String, val icon: ImageVector)
