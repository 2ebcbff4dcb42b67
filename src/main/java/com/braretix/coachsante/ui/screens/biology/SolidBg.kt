package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color

/** Fond plein d'une couleur donnée. */
internal class SolidBg(val color: Color)
