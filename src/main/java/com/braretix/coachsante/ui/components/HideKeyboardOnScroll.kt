/*
 * Nested-scroll hook that runs the given callback while the user drags content vertically, and
 * never consumes any scroll itself.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlin.math.abs

class HideKeyboardOnScroll(private val hide: () -> Unit) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) {
            // Vertical deltas of 6 px or less are ignored, and the callback can fire on every
            // frame that passes.
            if (abs(available.y) > 6f) hide()
        }
        // Returning zero leaves the whole delta to the scrolling child.
        return Offset.Zero
    }
}
