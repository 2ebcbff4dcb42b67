package com.braretix.coachsante.ui.share

import androidx.compose.ui.graphics.Color

/** Couleurs explicites de la story. */
object SC {
    /**
     * Ring entries are two-colour lists; the entries below are single colours.
     */
    val SleepRing = listOf(Color(0xFF8A98FF), Color(0xFFD2C6FF))
    val RecoveryRing = listOf(Color(0xFF4FD8A0), Color(0xFFD4F57A))
    val EffortRing = listOf(Color(0xFFFF8A3D), Color(0xFFFFD36A))
    val Sleep = Color(0xFFA9B4FF)
    val Recovery = Color(0xFF6FE3B0)
    val Effort = Color(0xFFFFA25C)
    val Energy = Color(0xFFFFD27A)
    val Good = Color(0xFF5BD68A)
    val Warn = Color(0xFFFFB454)
    val Bad = Color(0xFFFF6B6B)
    val Rest = Color(0xFF7FB2FF)
    /**
     * Only translucent entry: alpha 0x66 is 102/255, about 40% opacity.
     */
    val Muted = Color(0x66A9ABB8)
    val Lilac = Color(0xFFB9A6FF)
}
