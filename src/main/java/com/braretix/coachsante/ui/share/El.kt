package com.braretix.coachsante.ui.share

/** Les éléments posables séparément sur une canvas. */
internal enum class El(val label: String) {
    /**
     * Each entry can be selected alone through Sel.One.
     */
    HEAD("Titre"), VISUAL("Visuel"), DATA("Données"), NOTE("Phrase"), LOGO("Halyn")
}
