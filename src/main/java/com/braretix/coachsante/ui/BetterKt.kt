@file:JvmName("BetterKt")

package com.braretix.coachsante.ui

/** Situe v par rapport à la plage normale ; hors plage, l'écart est bon s'il va dans le sens de better. */
fun normStatus(v: Double, range: ClosedFloatingPointRange<Double>, better: Better): NormStatus = when {
    // Both bounds are inclusive, so a value equal to either bound is within range.
    v < range.start -> NormStatus(
        "Sous ta normale",
        if (better == Better.LOWER) "Bon signe" else "À surveiller",
        better == Better.LOWER
    )
    // For MIDDLE, values on either side get "À surveiller" and are not good.
    v > range.endInclusive -> NormStatus(
        "Au-dessus de ta normale",
        if (better == Better.HIGHER) "Bon signe" else "À surveiller",
        better == Better.HIGHER
    )
    else -> NormStatus("Dans ta normale", null, true)
}
