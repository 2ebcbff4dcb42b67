package com.braretix.coachsante.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Se rétracte quand l'utilisateur FAIT DÉFILER le contenu vers le bas (lecture),
 * se redéploie quand il remonte d'un geste franc ou qu'il touche le haut du contenu.
 */
class BottomBarScroll : NestedScrollConnection {
    var compact by mutableStateOf(false)

    private var up by mutableFloatStateOf(0f)

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Threshold of -1 ignores tiny jitter; real downward scroll compacts and restarts the
        // upward tally.
        if (consumed.y < -1f) {
            up = 0f
            compact = true          // défilement vers le bas -> rétracter
        } else if (consumed.y > 0f) {
            // Upward distance accumulates across events: three 80 px scrolls reach 240, past 220,
            // and expand.
            up += consumed.y
            if (up > 220f) compact = false   // geste franc vers le haut -> redéployer
        }
        // Fin de course vers le haut (revenu en haut du contenu) : redéployer sans attendre.
        if (available.y > 0f) {
            compact = false
            up = 0f
        }
        // Consumes nothing, so children keep every scroll delta.
        return Offset.Zero
    }

    fun reset() {
        compact = false
        up = 0f
    }
}
