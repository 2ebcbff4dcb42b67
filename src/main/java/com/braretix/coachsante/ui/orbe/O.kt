package com.braretix.coachsante.ui.orbe

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.braretix.coachsante.ui.theme.Adapt
import com.braretix.coachsante.ui.theme.Design

/**
 * Palette « Orbe » du dashboard.
 *
 * Chaque token se lit depuis le thème actif ([Design.light]) et bascule
 * entre une valeur sombre et une valeur claire.
 */
object O {

    // ── Fond (adaptatif) ─────────────────────────────────────────────────
    private val isLight get() = Design.light
    /**
     * Reads isLight on every call, so each getter built on ac follows a theme switch without
     * recomposing a cached value. The Long is ARGB, with alpha in the high byte.
     */
    private fun ac(dark: Long, light: Long): Color = Color(if (isLight) light else dark)
    /** Famille de teintes par mode : [0]=start, [1]=end. */
    private fun ap(dark: List<Long>, light: List<Long>): List<Color> =
        (if (isLight) light else dark).map { Color(it) }

    val bg get() = ac(0xFF0B0C11, 0xFFF6F5FA)
    val bgNight get() = ac(0xFF070816, 0xFFF1F0FA)

    // ── Textes (adaptatifs) ──────────────────────────────────────────────
    val text get() = ac(0xFFF3F2F7, 0xFF15161E)
    val text2 get() = ac(0xFFA9ABB8, 0xFF5B5D6E)
    val text3 get() = ac(0xFF8F92A1, 0xFF8E90A0)
    val textSoft get() = ac(0xFFCFCFDA, 0xFF3A3C4C)
    /** Muted générique (texte tertiaire / légendes). */
    val muted get() = ac(0xFFB3B5C2, 0xFF5B5D6E)
    /** Kicker — labels de section. */
    val kicker get() = ac(0xBFF3F2F7, 0xBF15161E)

    // ── Plates / bordures / pistes (adaptatifs) ──────────────────────────
    val plate get() = ac(0xB8141620, 0xF2FFFFFF)
    /**
     * Differs from plate only in alpha: 0xC7 (199/255 ≈ 78%) against 0xB8 (184/255 ≈ 72%) in dark
     * mode.
     */
    val plateStrong get() = ac(0xC7141620, 0xFAFFFFFF)
    val tileOnSky get() = ac(0x8C161622, 0xCCFFFFFF)
    /**
     * In dark mode these are white at low alpha, and in light mode a dark ink at low alpha. For
     * example 0x17 is 23/255 ≈ 9% white over the plate.
     */
    val border get() = ac(0x17FFFFFF, 0x0F141432)
    val borderStrong get() = ac(0x29FFFFFF, 0x1C141432)
    val glass get() = ac(0x1AFFFFFF, 0x0D141432)
    val track get() = ac(0x24FFFFFF, 0x14141432)
    val line get() = ac(0x2EFFFFFF, 0x1F141432)

    // ── Aurores anatomiques ──────────────────────────────────────────────
    /** Effort physique — charge d'entraînement. */
    val effort get() = ap(listOf(0xFFFF8A3D, 0xFFFFC94A), listOf(0xFFE2652B, 0xFFC27C00))
    /**
     * Builds a new two-stop list on every read. The end stop is lighter than in effort, so the
     * ring stands out from the aurora.
     */
    val effortRing get() = ap(listOf(0xFFFF8A3D, 0xFFFFD36A), listOf(0xFFE2652B, 0xFFC98A0C))
    /** Récupération — readiness. */
    val recovery get() = ap(listOf(0xFF4FD8A0, 0xFFC8F06B), listOf(0xFF17A86A, 0xFF6B8E1A))
    val recoveryRing get() = ap(listOf(0xFF4FD8A0, 0xFFD4F57A), listOf(0xFF17A86A, 0xFF7A9E1E))
    /** Sommeil. */
    val sleep get() = ap(listOf(0xFF7C8CFF, 0xFFB9A6FF), listOf(0xFF5B6CF0, 0xFF8A6EF0))
    val sleepRing get() = ap(listOf(0xFF8A98FF, 0xFFD2C6FF), listOf(0xFF6E5BEA, 0xFF9A86F2))
    val effortSoft get() = ac(0xFFFFC27E, 0xFFBF521C)
    val recoverySoft get() = ac(0xFF9CF0C4, 0xFF138A57)
    val sleepSoft get() = ac(0xFFC9BEFF, 0xFF6E5BEA)
    /**
     * Dark and light values differ in hue as well as brightness, so the accent stays readable on
     * both backgrounds.
     */
    val energy get() = ac(0xFFFFC94A, 0xFFA26E00)      // teinte énergie
    val stress get() = ac(0xFFFF7A6B, 0xFFD24A40)      // teinte stress

    // ── Statuts de zone ──────────────────────────────────────────────────
    val normal get() = ac(0xFF5BD68A, 0xFF17A86A)
    val normalSoft get() = ac(0xFF8FF0B4, 0xFF138A57)
    val warn get() = ac(0xFFFFB547, 0xFFB86E00)
    val alert get() = ac(0xFFFF8080, 0xFFD13C3C)
    val danger get() = ac(0xFFE5484D, 0xFFD93A40)
    val above get() = ac(0xFF5BA8FF, 0xFF2A74CC)        // au-dessus de la plage

    // ── Dégradé ai-says ──────────────────────────────────────────────────
    val says get() = ap(listOf(0x29B9A6FF, 0x1AFF8A3D), listOf(0x24B8C0FF, 0x29FFD0B0))
    /** Dégradé signature. */
    val brand get() = ap(listOf(0xFFF3F2F7, 0xFFF3F2F7), listOf(0xFF6E5BEA, 0xFFE8743B))

    /**
     * The dark value has alpha 0, so shadows draw nothing in dark mode and only show in light
     * mode.
     */
    val shadow get() = ac(0x00000000, 0x213C3278)

    // ══════════════════════════════════════════════════════════════════════
    // Accesseurs adaptatifs : délèguent à [Adapt].
    // ══════════════════════════════════════════════════════════════════════

    /** Encre adaptative. */
    fun w(argb: Long): Color = Adapt.w(argb)
    /**
     * Same as the Long overload, for a Color that already exists.
     */
    fun w(c: Color): Color = Adapt.w(c)

    /** Gris UI. */
    fun gray(argb: Long): Color = Adapt.gray(argb)
    /** Surface. */
    fun surface(argb: Long): Color = Adapt.surface(argb)
    /** Accent. */
    fun accent(argb: Long): Color = Adapt.accent(argb)
    /** Texte lisible sur le ciel. */
    fun text(argb: Long): Color = Adapt.text(argb)
    /** Scrim (voiles, strokes, fils). */
    fun scrim(argb: Long): Color = Adapt.scrim(argb)
    /** Texte de contraste sur un fond d'accent : blanc en clair ; la couleur donnée en sombre. */
    fun onAccent(argb: Long): Color = if (isLight) Color.White else Color(argb)

    // Mêmes accesseurs pour une Color déjà construite.
    private fun argb(c: Color): Long = c.toArgb().toLong() and 0xFFFFFFFFL
    fun gray(c: Color): Color = Adapt.gray(argb(c))
    fun surface(c: Color): Color = Adapt.surface(argb(c))
    fun accent(c: Color): Color = Adapt.accent(c)
    fun text(c: Color): Color = Adapt.text(c)
    fun onAccent(c: Color): Color = if (isLight) Color.White else c

    /** Contenu du bouton primaire plein : encre sombre en sombre ; blanc en clair. */
    val onButton: Color get() = ac(0xFF14110F, 0xFFFFFFFF)
    /** Bouton primaire plein en clair : teinte sombre. */
    val buttonLight: Color get() = Color(0xFF15161E)

    // ══════════════════════════════════════════════════════════════════════
    // Autres noms lus par les écrans : chacun renvoie au jeton du même rôle ci-dessus, ou
    // ajoute une teinte du même esprit (sombre, clair).
    // ══════════════════════════════════════════════════════════════════════

    val text1 get() = text
    val t1 get() = text
    val t2 get() = text2
    @get:JvmName("getText2Cap") val Text2 get() = text2
    val textSecondary get() = text2
    val textDim get() = text3
    @get:JvmName("getTextDimCap") val TextDim get() = text3
    val textFaint get() = ac(0x8CF3F2F7, 0x8C15161E)
    @get:JvmName("getTextFaintCap") val TextFaint get() = textFaint
    val textGhost get() = ac(0x59F3F2F7, 0x5915161E)
    val textMuted get() = muted
    val muted2 get() = text3
    val muted3 get() = ac(0x99F3F2F7, 0x9915161E)
    val faint get() = textFaint
    val mute get() = text3
    val ink get() = onButton

    val bg2 get() = ac(0xFF14151C, 0xFFEEEDF4)
    val onsurface get() = ac(0xFF16171D, 0xFFF6F5FA)
    val subtle get() = ac(0x0FFFFFFF, 0x0A141432)
    val surfaceChip get() = ac(0x14FFFFFF, 0x0D141432)
    val glassFill get() = glass
    val glassStroke get() = border
    val hairStrong get() = borderStrong
    /** Fond en dégradé vertical, du fond au fond de nuit. */
    val BgGrad: Brush get() = Brush.verticalGradient(listOf(bg, bgNight))
    /** Blanc à [alpha] sur le sombre, encre à [alpha] sur le clair. */
    fun grayTint(alpha: Float): Color = w(Color.White.copy(alpha = alpha))
    fun adaptWhite(argb: Long): Color = w(argb)

    @get:JvmName("getAlertCap") val Alert get() = alert
    @get:JvmName("getEnergyCap") val Energy get() = energy
    val accessibleWarn get() = ac(0xFFFFB547, 0xFF9A5B00)
    val amber get() = warn
    val amberSolid get() = ac(0xFFFFB547, 0xFFE09B2D)
    val coral get() = stress
    val cyan get() = ac(0xFF5CE1E6, 0xFF0A8E96)
    val heart get() = ac(0xFFFF6B81, 0xFFD63A55)
    val infoBlue get() = above
    val sage get() = ac(0xFF9CC9A0, 0xFF4E8A57)
    val sos get() = danger
    val teal get() = ac(0xFF2DD4BF, 0xFF0F9E8C)
    val tealBg get() = teal.copy(alpha = 0.16f)
    val tealBorder get() = teal.copy(alpha = 0.45f)
    val onTeal get() = ac(0xFF06201C, 0xFFFFFFFF)
    val ice get() = ac(0xFFBFE3FF, 0xFF3C7FB8)
    val marine get() = ac(0xFF3B6FE0, 0xFF2A56B8)
    val paper get() = ac(0xFFF4EFE6, 0xFFFFFFFF)
    val white get() = Color.White
    val e2 get() = effort[1]
    val payoff get() = ac(0xFFFFD36A, 0xFFC98A0C)
    fun primary(): Color = ac(0xFFB9A6FF, 0xFF6E5BEA)
    /** Accent de la marque, lu sans argument (même teinte que [primary]). */
    val accent: Color get() = primary()
    fun primary2(): Color = ac(0xFFFF9E7A, 0xFFE8743B)

    /** Segment actif : fond, bord et texte. */
    class Seg(val bg: Color, val border: Color, val text: Color)
    val seg get() = Seg(w(0x24FFFFFF), borderStrong, text)

    /** Teintes de sens : danger, et les tons des constats (frais, chaud, aigu, régime). */
    class Semantic(val danger: Color, val cool: Color, val warm: Color, val acute: Color, val diet: Color)
    val semantic get() = Semantic(danger, ac(0xFF7CC4F0, 0xFF1E7FBF), ac(0xFFF0AC82, 0xFFB86414), ac(0xFFE9A8A8, 0xFFA4453C), ac(0xFFA9A4E1, 0xFF5C5780))

    /** Clés de mémorisation qui changent avec le thème. */
    val themeRevision: Int get() = if (isLight) 1 else 0
    val scheme: Boolean get() = isLight
}
