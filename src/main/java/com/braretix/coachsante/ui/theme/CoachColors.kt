package com.braretix.coachsante.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Couleurs de l'app. Les valeurs sombres viennent de [Palette] ; chaque membre relit
 * [Design.light] à l'accès et bascule sur sa valeur claire.
 */
object CoachColors {
    private fun c(dark: Long, light: Long) = Color(if (Design.light) light else dark)

    val background get() = c(Palette.Background, 0xFFF6F5FA)
    val card get() = c(Palette.Card, 0xFFFFFFFF)
    val cardRaised get() = c(Palette.CardRaised, 0xFFEEEDF4)

    val nightBackground get() = c(Palette.NightBackground, 0xFFF1F0FA)
    val nightCard get() = c(Palette.NightCard, 0xFFFFFFFF)
    val nightCardRaised get() = c(Palette.NightCardRaised, 0xFFEAE8F6)

    val effortStart get() = Pillar.EFFORT.start
    val effortEnd get() = Pillar.EFFORT.end
    val recoveryStart get() = Pillar.RECOVERY.start
    val recoveryEnd get() = Pillar.RECOVERY.end
    val sleepStart get() = Pillar.SLEEP.start
    val sleepEnd get() = Pillar.SLEEP.end

    val accent get() = c(Palette.Accent, 0xFF15161E)
    val onAccent get() = c(Palette.OnAccent, 0xFFFFFFFF)

    val textPrimary get() = c(Palette.TextPrimary, 0xFF15161E)
    val textSecondary get() = c(Palette.TextSecondary, 0xFF5B5D6E)
    val textTertiary get() = c(Palette.TextTertiary, 0xFF767889)

    val normal get() = c(Palette.StatusNormal, 0xFF17A86A)
    val warn get() = c(Palette.StatusWarn, 0xFFB86E00)
    val alert get() = c(Palette.StatusAlert, 0xFFD13C3C)
    val above get() = c(Palette.StatusAbove, 0xFF2A74CC)
    val danger get() = c(0xFFE5484D, 0xFFD93A40)

    val decor get() = c(Palette.Decor, 0xFFB8BAC6)
    val border get() = c(0x17FFFFFF, 0x0F141432)
    val borderStrong get() = c(0x29FFFFFF, 0x1C141432)
    val track get() = c(0x24FFFFFF, 0x14141432)
    val glassTint get() = c(0x1AFFFFFF, 0x0D141432)

    // Autres noms lus par le graphique des tendances.
    @get:JvmName("getTextPrimaryCap") val TextPrimary get() = textPrimary
    @get:JvmName("getTextSecondaryCap") val TextSecondary get() = textSecondary
    val TextMuted get() = textTertiary
    val SurfaceBright get() = cardRaised
    /** Point mis en avant sur une courbe. */
    val Coconut get() = c(0xFFF5EFE6, 0xFF15161E)
    /** Fond sombre des bulles de valeur (texte blanc dessus). */
    val St get() = c(0xFF3A3B42, 0xFF15161E)
}

/** Surfaces de saisie et de feuilles. */
object Ink {
    private fun c(dark: Long, light: Long) = Color(if (Design.light) light else dark)

    /** Fond d'un champ de saisie. */
    val field get() = c(0x14FFFFFF, 0x0A141432)
    /** Fond d'une feuille du bas. */
    val sheet get() = c(0xFF16171D, 0xFFF6F5FA)
    /** Surface posée au-dessus du fond. */
    val raised get() = c(0xFF22232A, 0xFFFFFFFF)
}
