package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color

/** Teinte d'une tuile : fond (et son opacité), bordure, icône et pourcentage. */
internal class TlTint(val base: Color, val baseAlpha: Float, val border: Color, val icon: Color, val pct: Color)
