package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color

// Zones de fond du graphe.
class ChartZone(val lo: Double?, val hi: Double?, val label: String?, val color: Color)
