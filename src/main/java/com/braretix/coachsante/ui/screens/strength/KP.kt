package com.braretix.coachsante.ui.screens.strength

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O

/** Palette Orbe de la feature muscu, portée par les tokens [O]. */
internal object KP {
    /**
     * Getters re-read O on every access instead of keeping a value fixed at first use.
     */
    val text get() = O.text
    val muted get() = O.text2
    val key get() = O.w(Color(0x14FF_FFFF))   // blanc 8%
    val border get() = O.w(Color(0x24FF_FFFF)) // blanc 14%
    val accent get() = O.accent(Color(0xFFFF_C94A))
    val accentBg get() = O.accent(Color(0x1FFF_C94A))
}
