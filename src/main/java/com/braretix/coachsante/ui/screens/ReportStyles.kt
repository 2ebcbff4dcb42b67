/*
 * Colour tokens and text styles for report views, grouped in Rg. Each member is a getter, so every
 * read builds a new value from O's current result rather than keeping one fixed at start-up.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora

/** Tokens de couleur et styles de texte partagés des rapports. */
object Rg {
    /**
     * Plate colours are taken from O.surface with the literal given. They are recomputed on each
     * access like every token here.
     */
    val plate: Color get() = O.surface(0xB8141620)
    val plateSoft: Color get() = O.surface(0x9E141620)
    val plateDense: Color get() = O.surface(0xC2141620)
    val border: Color get() = O.w(0x14FFFFFF)
    val borderSoft: Color get() = O.w(0x1AFFFFFF)
    val line: Color get() = O.w(0x0FFFFFFF)
    val iconBg: Color get() = O.w(0x12FFFFFF)
    /**
     * Gray tokens go through O.gray, and sub is reused by kicker, rowSub and note below.
     */
    val sub: Color get() = O.gray(0xFF8F92A1)
    val chipText: Color get() = O.w(0xFFD9D8E2)
    val body: Color get() = O.gray(0xFFC9CAD6)
    val dark: Color get() = O.bg

    /**
     * The kicker style combines the sub colour, Inter, semi-bold weight and 1.2 sp letter spacing.
     */
    val kicker: TextStyle get() = TextStyle(
        color = sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter, letterSpacing = 1.2.sp, lineHeight = 16.sp,
    )
    val rowTitle: TextStyle get() = TextStyle(
        color = O.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter, lineHeight = 20.sp,
    )
    val rowSub: TextStyle get() = TextStyle(
        color = sub, fontSize = 12.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 16.sp,
    )
    /**
     * Sora titles at 15, 16 and 17 sp, all semi-bold in the main text colour.
     */
    val sora15: TextStyle get() = TextStyle(
        color = O.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, lineHeight = 20.sp,
    )
    val sora16: TextStyle get() = TextStyle(
        color = O.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, lineHeight = 21.sp,
    )
    val sora17: TextStyle get() = TextStyle(
        color = O.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = sora, lineHeight = 22.sp,
    )
    /**
     * Note style: 12.5 sp Inter with an 18 sp line height.
     */
    val note: TextStyle get() = TextStyle(
        color = sub, fontSize = 12.5.sp, fontWeight = FontWeight.Normal,
        fontFamily = inter, lineHeight = 18.sp,
    )
}
