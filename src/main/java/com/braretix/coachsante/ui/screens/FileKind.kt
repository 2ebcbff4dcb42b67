package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Un type de pièce jointe = son étiquette, son icône et ses couleurs. */
private data class FileKind(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val bg: Color,
)
