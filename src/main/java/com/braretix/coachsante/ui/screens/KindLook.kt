package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Couleur + icône + libellé d'origine d'une source. */
private data class KindLook(val dot: Color, val soft: Color, val icon: ImageVector, val source: String)
