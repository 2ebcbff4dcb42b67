package com.braretix.coachsante.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.data.prefs.Appearance

/**
 * État du thème partagé par toute l'app : l'apparence choisie (posée par les activités depuis
 * les réglages) et le mode effectif clair/sombre que [CoachTheme] en déduit. Les couleurs
 * adaptatives ([CoachColors], O, [Adapt]) lisent [light] à chaque accès.
 */
object Design {
    /** Apparence choisie dans les réglages. */
    var appearance by mutableStateOf(Appearance.SYSTEM)

    private var shown by mutableStateOf(false)

    /** Mode forcé sur ce fil par [drawAs], sinon null. */
    private val forced = ThreadLocal<Boolean?>()

    /** Mode effectif : vrai en clair. */
    var light: Boolean
        get() = forced.get() ?: shown
        set(value) {
            shown = value
        }

    /**
     * Exécute [block] avec le mode [light] forcé sur ce fil seulement (rendu hors écran des
     * widgets, notifications) ; le mode affiché n'en est pas touché.
     */
    fun <T> drawAs(light: Boolean, block: () -> T): T {
        val before = forced.get()
        forced.set(light)
        try {
            return block()
        } finally {
            forced.set(before)
        }
    }
}

/** [dark] en thème sombre, [light] en thème clair. */
fun themed(dark: Color, light: Color): Color = if (Design.light) light else dark
