package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.Color

/** Palette de couleurs de Buddy. */
data class BuddyPalette(
    val base: List<Color>,
    val effort0: Color,
    val effort1: Color,
    val recup0: Color,
    val recup1: Color,
    val sleep0: Color,
    val sleep1: Color,
    val hot1: Color = Color(0xFFFF6A2B),
    val hot0: Color = Color(0xFFE5321E),
    val band: Color = Color(0xFF2E9E4F),
)
