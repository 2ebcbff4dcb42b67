/*
 * Lists the design styles a story can take, each with its French display label.
 */
package com.braretix.coachsante.ui.share

/** Les 7 directions de design proposées. */
internal enum class Look(val label: String) {
    CARD("Carte"),
    BOLD("Gros chiffres"),
    MINIMAL("Minimal"),
    LUXE("Luxe"),
    SIGNATURE("Signature"),
    TECH("High-tech"),
    DENSE("Données")
}
