/*
 * Holds fixed story colours as ARGB values: a two-colour list for each ring (sleep, recovery,
 * effort), then single colours for metrics and status.
 */
package com.braretix.coachsante.ui.share

import androidx.compose.ui.graphics.Color

/** Couleurs explicites de la story. */
object SC {
    val sleepRing = listOf(Color(0xFF8A98FF), Color(0xFFD2C6FF))
    val recoveryRing = listOf(Color(0xFF4FD8A0), Color(0xFFD4F57A))
    val effortRing = listOf(Color(0xFFFF8A3D), Color(0xFFFFD36A))
    val sleep = Color(0xFFA9B4FF)
    val recovery = Color(0xFF6FE3B0)
    val effort = Color(0xFFFFA25C)
    val energy = Color(0xFFFFD27A)
    val good = Color(0xFF5BD68A)
    val warn = Color(0xFFFFB454)
    val bad = Color(0xFFFF6B6B)
    val rest = Color(0xFF7FB2FF)
    /**
     * muted is the only colour here with partial alpha (0x66), so it draws translucent.
     */
    val muted = Color(0x66A9ABB8)
    val lilac = Color(0xFFB9A6FF)
}
