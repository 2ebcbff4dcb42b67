package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.ui.orbe.O

/**
 * Palette de l'écran Biologie. Chaque teinte est résolue à la lecture par [O]
 * selon le rôle de la couleur (accent, blanc, gris, surface).
 */
object BioO {
    /**
     * Getters rather than stored values, so each read calls O again and reflects what it resolves
     * at that moment.
     */
    val pink get() = O.accent(0xFFF2A3A0)
    val peach get() = O.accent(0xFFFFC8A0)

    val pinkSoft get() = O.accent(0xFFFFC4BE)
    val pinkText get() = O.accent(0xFFF7B4AE)
    val young get() = O.accent(0xFFA6E57C)
    val youngArc get() = O.accent(0xFF8FE07A)
    val youngDeep get() = O.accent(0xFF4FBF6A)
    val youngTick get() = O.accent(0xFFBDF5A0)
    val oldDeep get() = O.accent(0xFFE8952A)
    val oldTick get() = O.accent(0xFFFFD08A)
    val warnSoft get() = O.accent(0xFFFFC266)
    val alertSoft get() = O.accent(0xFFFFA0A0)
    val aboveSoft get() = O.accent(0xFF9CC8FF)

    val text get() = O.text
    val violet get() = O.accent(0xFFB9A6FF)
    val lilac get() = O.w(0xFFCFCBE0)
    val lilacLine get() = O.accent(0xFFC9BEFF)
    val mauve get() = O.gray(0xFFCFC5D3)

    val unitSoft get() = O.w(0xFFD9D3E6)

    val disabled get() = O.surface(0xFF5C5F6E)

    // Lignes de séparation : voile blanc translucide.
    val divider get() = O.w(0x0FFFFFFF)
    /**
     * Alpha 0x12 (18/255) against 0x0F (15/255) gives a slightly more visible line than divider.
     */
    val divider2 get() = O.w(0x12FFFFFF)
}
