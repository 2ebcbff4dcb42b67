package com.braretix.coachsante.ui

enum class Better {
    LOWER, HIGHER, MIDDLE;

    /** Indique si un écart de ce signe va dans le bon sens. */
    fun good(delta: Double): Boolean = when (this) {
        // A zero delta is never good.
        LOWER -> delta < 0.0
        HIGHER -> delta > 0.0
        // MIDDLE never treats any change as good.
        MIDDLE -> false
    }
}
