package com.braretix.coachsante.ui.share

/** Fonds possibles de la story partagée. */
internal enum class Bg(val label: String) {
    NIGHT("Nuit"),
    BLACK("Noir"),
    DAWN("Aube"),
    LIGHT("Clair"),
    PHOTO("Photo"),
    /**
     * CLEAR means transparent; the label "Clair" belongs to LIGHT.
     */
    CLEAR("Transparent")
}
