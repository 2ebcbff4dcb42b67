package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** Une entrée de catégorie : libellé, icône et action au clic. */
internal data class Category(val label: String, val icon: ImageVector, val action: () -> Unit)
