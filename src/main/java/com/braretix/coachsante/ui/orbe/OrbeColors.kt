package com.braretix.coachsante.ui.orbe

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.theme.Adapt

/**
 * Noms de couleurs Orbe lus par les écrans et les graphiques : chacun renvoie au jeton de [O]
 * (adaptatif clair/sombre) qui porte le même rôle.
 */
object OrbeColors {
    val text: Color get() = O.text
    val text3: Color get() = O.text3
    val border: Color get() = O.border
    val normal: Color get() = O.normal

    @get:JvmName("getNormalCap") val Normal: Color get() = O.normal
    @get:JvmName("getText3Cap") val Text3: Color get() = O.text3
    val Plate: Color get() = O.plate

    fun surface(argb: Long): Color = O.surface(argb)
    fun accent(argb: Long): Color = O.accent(argb)

    /** Blanc translucide du sombre ; encre translucide en clair. */
    fun adaptWhiteSoft(c: Color): Color = Adapt.w(c)

    /** Jeu « Void » : surfaces et textes des feuilles sombres. */
    object Void {
        val surface: Color get() = O.w(0x14FFFFFF)
        val text: Color get() = O.text
        val text2: Color get() = O.text2
        val textDim: Color get() = O.text3
        val success: Color get() = O.normal
        val warning: Color get() = O.warn
    }
}
