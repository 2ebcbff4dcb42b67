package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color

/** Une tranche jusqu'à [upTo], avec son libellé et sa couleur. */
data class Band(val upTo: Double, val label: String, val color: Color)
