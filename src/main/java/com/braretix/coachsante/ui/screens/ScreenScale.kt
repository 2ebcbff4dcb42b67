package com.braretix.coachsante.ui.screens

import androidx.compose.ui.geometry.Offset

/** Mise à l'échelle de coordonnées avec un facteur par axe. */
internal class Sc(
    val sx: Float,
    val sy: Float,
) {
    /**
     * Sc(2f, 0.5f).o(10f, 10f) gives Offset(20f, 5f).
     */
    fun x(v: Float): Float = sx * v

    fun y(v: Float): Float = sy * v

    fun o(x: Float, y: Float): Offset = Offset(sx * x, sy * y)
}
