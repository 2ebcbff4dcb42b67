package com.braretix.coachsante.ui.screens.activity

// Left out of the build: a second MRow; MusclesOrbe.kt calls the one in MRow.kt (with key and sort).

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.components.MuscleGroup

/**
 * One row of the muscle list. level drives how many of the five bars are filled, status is an
 * optional coloured prefix, and last marks the "not worked" card, which is drawn in grey.
 */
private data class MRow(
    val group: MuscleGroup, val color: Color,
    val level: Float,            // 0..1 → intensité des 5 barres
    val value: String,           // charge affichée
    val status: String?,         // badge de statut (coloré) ou null
    val last: Boolean = false,   // carte « non travaillés »
)
