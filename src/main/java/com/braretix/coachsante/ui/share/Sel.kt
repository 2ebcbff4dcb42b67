package com.braretix.coachsante.ui.share

/** Sélection : tout, un élément, ou le fond photo. */
internal sealed interface Sel {
    data object All : Sel
    data object Photo : Sel     // le fond photo
    /**
     * Equality compares el, so two One values match when they hold the same element.
     */
    data class One(val el: El) : Sel
}
