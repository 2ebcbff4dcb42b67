package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import java.time.LocalDate

/**
 * Série numérique datée, avec son étiquette, son unité, sa couleur,
 * un titre et la mise en forme de ses valeurs.
 */
data class SecondSeries(
    val label: String,
    val unit: String,
    val color: Color,
    val series: List<Pair<LocalDate, Double>>,
    val headline: String,
    val format: (Double) -> String,
)
