package com.braretix.coachsante.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Échelle d'espacement de définition. On l'utilise systématiquement plutôt que
 * de disperser des `dp` magiques dans les écrans : une seule source de vérité
 * pour les marges et les écarts, donc un rendu régulier d'un écran à l'autre.
 *
 * Échelle basée sur une grille de 4dp.
 */
object Space {
    /**
     * Each step is a multiple of 4dp. screen and cardPadding reuse m, and cardGap reuses s, so
     * changing those steps also moves them.
     */
    val xxs = 4.dp // micro-écart (quasi collé)
    val xs = 8.dp // très serré
    val s = 12.dp // serré
    val m = 16.dp // standard
    val l = 24.dp // large
    val xl = 32.dp // très large

    /** Marge horizontale par défaut du contenu d'un écran. */
    val screen = m

    /** Écart vertical standard entre deux cartes empilées. */
    val cardGap = s

    /** Padding intérieur par défaut d'une carte. */
    val cardPadding = m
}
