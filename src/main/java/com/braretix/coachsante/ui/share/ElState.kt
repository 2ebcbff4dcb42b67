/*
 * Holds one canvas element's position, scale, opacity, visibility and rotation as Compose state,
 * so any write recomposes its readers.
 */
package com.braretix.coachsante.ui.share

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État d'un élément de la canvas : position, échelle, visibilité. */
internal class ElState(x: Float, y: Float, visible: Boolean = true, scale: Float = 1f) {
    var x by mutableFloatStateOf(x)
    var y by mutableFloatStateOf(y)
    var scale by mutableFloatStateOf(scale)
    var alpha by mutableFloatStateOf(1f)
    var visible by mutableStateOf(visible)
    var rotation by mutableFloatStateOf(0f)
    /**
     * The constructor parameter is read here, not the property, so base stays at the starting
     * scale while scale changes.
     */
    val base = scale             // échelle de départ
    /**
     * h and w are plain fields starting at 0, so writing them triggers no recomposition.
     */
    var h = 0f
    var w = 0f
}
