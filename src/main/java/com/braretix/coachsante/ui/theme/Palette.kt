package com.braretix.coachsante.ui.theme

/**
 * Valeurs brutes des couleurs (ARGB), avec les outils de contraste WCAG qui servent à les
 * contrôler.
 */
internal object Palette {
    // Fonds du thème sombre.
    const val Background = 0xFF1F2023L
    const val Card = 0xFF2A2B31L
    const val CardRaised = 0xFF33353CL

    // Fonds du thème nuit.
    const val NightBackground = 0xFF1A1D2DL
    const val NightCard = 0xFF242A43L
    const val NightCardRaised = 0xFF2D3452L

    // Teintes de chaque pilier.
    const val EffortStart = 0xFFFF8A3DL
    const val EffortEnd = 0xFFFFC94AL
    const val RecoveryStart = 0xFF7BE38AL
    const val RecoveryEnd = 0xFFD4F06BL
    const val SleepStart = 0xFF8A98FFL
    const val SleepEnd = 0xFFB9A6FFL

    /** Accent semi-transparent : la couleur affichée dépend du fond sur lequel il est posé. */
    const val Accent = 0xEBFFFFFFL

    /** Texte posé sur l'accent. */
    const val OnAccent = 0xFF17181CL

    // Neutres du texte.
    const val TextPrimary = 0xFFF4F4F6L
    const val TextSecondary = 0xFFB0B2BAL
    const val TextTertiary = 0xFF9FA1A9L

    // Couleurs de statut du score.
    const val StatusNormal = 0xFF5BD68AL
    const val StatusWarn = 0xFFFFB547L
    const val StatusAlert = 0xFFFF8080L
    const val StatusAbove = 0xFF5BA8FFL

    const val Decor = 0xFF6B6D76L

    /**
     * Paires (texte, fond) dont le contraste est à contrôler : chaque teinte de texte sur
     * chaque fond, plus [OnAccent] sur l'accent composé sur [Background].
     */
    val textPairs: List<Pair<Long, Long>> = buildList {
        val backgrounds = listOf(Background, Card, CardRaised, NightBackground, NightCard, NightCardRaised)
        val texts = listOf(
            TextPrimary, TextSecondary, TextTertiary,
            StatusNormal, StatusWarn, StatusAlert, StatusAbove,
            EffortStart, EffortEnd, RecoveryStart, RecoveryEnd, SleepStart, SleepEnd,
        )
        // 6 backgrounds × 13 text colours give 78 pairs, plus the accent pair: 79 in all.
        for (bg in backgrounds) {
            for (fg in texts) {
                add(fg to bg)
            }
        }
        // Accent is translucent and luminance() never reads the alpha byte, so the pair uses the
        // opaque colour it paints over Background.
        add(OnAccent to blend(Accent, Background))
    }

    /** Luminance relative WCAG 2.x (linéarisation sRGB). */
    fun luminance(argb: Long): Double {
        fun ch(shift: Int): Double {
            // Only the colour bytes are read. Shift 24, the alpha byte, is ignored, so translucent
            // colours must go through blend() first.
            val c = ((argb shr shift) and 0xFF).toDouble() / 255.0
            return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * ch(16) + 0.7152 * ch(8) + 0.0722 * ch(0)
    }

    /** Contraste WCAG 2.x entre une couleur de texte et une couleur d'arrière-plan. */
    fun contrast(fg: Long, bg: Long): Double {
        val l1 = luminance(fg)
        val l2 = luminance(bg)
        val lighter = maxOf(l1, l2)
        val darker = minOf(l1, l2)
        // The ratio runs from 1 (equal luminance) to 21, black on white: (1.0 + 0.05) / (0.0 +
        // 0.05).
        return (lighter + 0.05) / (darker + 0.05)
    }

    /**
     * Couleur réellement PEINTE : l'alpha de [top] mélange cette couleur avec [bottom], et le
     * résultat est une couleur opaque.
     */
    fun blend(top: Long, bottom: Long): Long {
        val alpha = ((top shr 24) and 0xFF).toDouble() / 255.0
        fun ch(shift: Int): Long {
            val t = (top shr shift) and 0xFF
            val b = (bottom shr shift) and 0xFF
            return Math.round(t * alpha + b * (1.0 - alpha))
        }
        // The result is always opaque. Example: Accent over Background gives a red of 255·235/255
        // + 31·20/255 ≈ 237.4, which rounds to 237.
        return (ch(16) shl 16) or 0xFF000000L or (ch(8) shl 8) or ch(0)
    }
}
