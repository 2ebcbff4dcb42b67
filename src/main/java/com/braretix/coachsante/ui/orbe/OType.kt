/*
 * Builds the Compose text styles of the Orbe interface. Every style is a getter that makes a new
 * TextStyle on each read, so its color comes from an O token read at that moment and follows the
 * light or dark switch. Titles and numbers use sora, body and labels use inter, and the numeric
 * styles also turn on tabular figures. The aliases at the end either return a base style or copy
 * one with a single property changed, so editing a base style changes its aliases too.
 */
package com.braretix.coachsante.ui.orbe

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora

/**
 * Styles de texte Orbe (titres et chiffres en Sora, corps en Inter).
 * Les styles numériques portent `tnum` via `fontFeatureSettings` (chiffres tabulaires OpenType).
 */
object OType {
    /**
     * OpenType tag for tabular figures: every digit gets the same width, so a value going from 58
     * to 61 keeps its width and does not shift the layout.
     */
    private const val TNUM = "tnum"

    // ── Titres d'onglet ──────────────────────────────────────────────────
    val tabTitle: TextStyle get() = TextStyle(
        color = O.text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        fontFamily = sora, letterSpacing = (-0.5).sp, lineHeight = 32.sp
    )

    /** Variante centrée pour l'écran détail. */
    val detailTitle: TextStyle get() = TextStyle(
        color = O.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
        fontFamily = sora, textAlign = TextAlign.Center, lineHeight = 28.sp
    )

    // ── Display / titres de section ──────────────────────────────────────
    val display: TextStyle get() = TextStyle(
        color = O.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        fontFamily = sora, letterSpacing = (-0.6).sp, lineHeight = 36.sp
    )
    /**
     * Section heading; sectionSmall below is the same style at 15/20 sp instead of 17/22 sp.
     */
    val section: TextStyle get() = TextStyle(
        color = O.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, lineHeight = 22.sp
    )
    val sectionSmall: TextStyle get() = TextStyle(
        color = O.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, lineHeight = 20.sp
    )

    // Titre de la feuille / carte.
    val sheetTitle: TextStyle get() = TextStyle(
        color = O.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, lineHeight = 26.sp
    )

    // ── Hero / nombres ───────────────────────────────────────────────────
    val hero: TextStyle get() = TextStyle(
        color = O.text, fontSize = 58.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, fontFeatureSettings = TNUM, letterSpacing = (-1.5).sp, lineHeight = 62.sp
    )
    /**
     * The four numeric styles all carry TNUM and step down from 58 sp (hero) through 28 and 20 to
     * 15, with the line height a few sp above the font size.
     */
    val bigNumber: TextStyle get() = TextStyle(
        color = O.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, fontFeatureSettings = TNUM, letterSpacing = (-0.4).sp, lineHeight = 32.sp
    )
    /**
     * Base for value and for numeric(size); numeric replaces the size and sets the line height to
     * size + 4, so numeric(20) gives 20/24 sp, the same as this style.
     */
    val number: TextStyle get() = TextStyle(
        color = O.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, fontFeatureSettings = TNUM, lineHeight = 24.sp
    )
    val numberSmall: TextStyle get() = TextStyle(
        color = O.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, fontFeatureSettings = TNUM, lineHeight = 20.sp
    )

    // ── Body / labels ────────────────────────────────────────────────────
    val body: TextStyle get() = TextStyle(
        color = O.text, fontSize = 15.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 22.sp
    )
    /**
     * Same size as body but SemiBold, with a tighter 20 sp line instead of 22 sp.
     */
    val bodyStrong: TextStyle get() = TextStyle(
        color = O.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter, lineHeight = 20.sp
    )
    // Corps 17sp, gris adaptatif, ligne 26sp.
    val bodyLarge: TextStyle get() = TextStyle(
        color = O.gray(0xFFE6E5EC), fontSize = 17.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 26.sp
    )
    /**
     * Secondary text color (O.text2), which switches with the theme like O.text.
     */
    val caption: TextStyle get() = TextStyle(
        color = O.text2, fontSize = 13.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 18.sp
    )

    // ── Small / kicker / micro ───────────────────────────────────────────
    val small: TextStyle get() = TextStyle(
        color = O.text2, fontSize = 12.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 16.sp
    )
    /**
     * Uses O.text3, the third text tone, at 11/14 sp.
     */
    val micro: TextStyle get() = TextStyle(
        color = O.text3, fontSize = 11.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 14.sp
    )

    /**
     * O.kicker has the same 0xBF alpha in both modes, and the 1.2 sp letter spacing matches the
     * tracked value below.
     */
    val kicker: TextStyle get() = TextStyle(
        color = O.kicker, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter, letterSpacing = 1.2.sp, lineHeight = 16.sp
    )

    /**
     * Same size as micro, but SemiBold, with 0.8 sp spacing and the text2 color.
     */
    val tileLabel: TextStyle get() = TextStyle(
        color = O.text2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter, letterSpacing = 0.8.sp, lineHeight = 14.sp
    )

    // ── Autres noms lus par les écrans ────────────────────────────────────
    @get:JvmName("getBodyStrongCap") val BodyStrong: TextStyle get() = bodyStrong
    /**
     * The explicit JVM name keeps this getter apart from the one for small, since both would
     * otherwise compile to getSmall.
     */
    @get:JvmName("getSmallCap") val Small: TextStyle get() = small
    /**
     * Copy of body with only the size and line height changed, to 14/20 sp.
     */
    val bodyS: TextStyle get() = body.copy(fontSize = 14.sp, lineHeight = 20.sp)
    val cardTitle: TextStyle get() = sectionSmall
    val eyebrow: TextStyle get() = kicker
    val heroNumber: TextStyle get() = hero
    val hint: TextStyle get() = micro
    val label: TextStyle get() = tileLabel
    /**
     * Keeps the size, weight and spacing of tileLabel and swaps text2 for the primary text color.
     */
    val labelStrong: TextStyle get() = tileLabel.copy(color = O.text)
    val metaBold: TextStyle get() = caption.copy(fontWeight = FontWeight.SemiBold)
    val metricXL: TextStyle get() = bigNumber
    /**
     * Keeps the size, color and line height of caption and changes only the font family.
     */
    val mono: TextStyle get() = caption.copy(fontFamily = FontFamily.Monospace)
    val rowValue: TextStyle get() = numberSmall
    val value: TextStyle get() = number
    /** Interlettrage des petites capitales. */
    val tracked = 1.2.sp
    /** Chiffres Sora tabulaires à [size] sp. */
    fun numeric(size: Int): TextStyle = number.copy(fontSize = size.sp, lineHeight = (size + 4).sp)
}
