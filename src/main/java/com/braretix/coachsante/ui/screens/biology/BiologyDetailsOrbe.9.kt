package com.braretix.coachsante.ui.screens.biology

// Left out of the build: a second signed() ("+ "/"− " with a space, zero shown as minus); BiologyDetailsOrbe.kt keeps the one its callers match (zero counts as +).

import kotlin.math.abs

/**
 * The sign comes from v and the magnitude from abs(v), so zero is shown with the minus sign, and
 * -1.25 becomes "− " followed by format(1.25).
 */
private fun signed(v: Double, format: (Double) -> String): String = (if (v > 0) "+ " else "− ") + format(abs(v))
