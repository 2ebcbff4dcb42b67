package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

private val ScoreLabels    = listOf("Effort", "Récupération", "Sommeil")
private val TabLabels      = listOf("Journal", "Activité", "Biologie")
private val FollowLabels   = listOf("Chronologie", "Tous les points", "Alarme")
private val ProgressLabels = listOf("Expériences", "Objectifs")

// Halo orbe CENTRÉ sur un point absolu (coordonnées en dp), dessiné derrière le contenu.
fun Modifier.sheetGlow(color: Color, alpha: Float, cx: Dp, cy: Dp,
    rx: Dp = 130.dp, ry: Dp = 100.dp): Modifier = this.drawBehind {
    // The gradient radius follows rx, so a shorter ry cuts the fade off at the top and bottom.
    // With the defaults the oval is 260×200 dp, anchored at (cx-130, cy-100). With alpha 0.4, the
    // middle stop is 0.14.
    drawOval(brush = Brush.radialGradient(
        listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.35f), Color.Transparent),
        center = Offset(cx.toPx(), cy.toPx()), radius = rx.toPx()),
        topLeft = Offset(cx.toPx() - rx.toPx(), cy.toPx() - ry.toPx()),
        size = Size(rx.toPx() * 2f, ry.toPx() * 2f))
}

// Bouton blanc en capsule, avec un élément optionnel avant le texte.
@Composable
fun OrbeWhiteButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    height: Dp = 54.dp, leading: (@Composable () -> Unit)? = null) {
    // Clip comes before background and click so both the fill and the ripple stay inside the
    // capsule. Padding comes last, so the whole capsule stays clickable.
    Row(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(O.text)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gap is only added when there is a leading element, so text on its own stays centred.
        if (leading != null) { leading(); Spacer(Modifier.width(9.dp)) }
        // The text uses O.bg on an O.text fill, which is the inverse of the page colours.
        Text(text, maxLines = 1, style = OType.bodyStrong.copy(color = O.bg, fontSize = 16.sp))
    }
}

// Sous-titre, icône, teinte et fond de carte de chaque section.
private fun sectionLook(s: HomeSection): SectionLook = when (s) {
    // The when must cover every HomeSection, so a new section needs its own branch here. Where
    // both gradient stops are equal, the card gets a flat tint.
    HomeSection.RINGS    -> SectionLook("Sommeil, récupération, effort", null,           O.text,   Brush.linearGradient(listOf(O.w(0x12FFFFFF), O.w(0x12FFFFFF))), null)
    HomeSection.INSIGHT  -> SectionLook("Ce qu'Halyn retient de ta journée",    null,           O.text,   Brush.linearGradient(listOf(O.accent(0x2EB9A6FF), O.accent(0x1FFF8A3D))), null)
    HomeSection.BEDTIME  -> SectionLook("Plan du soir avant de dormir", Lucide.moon,        O.accent(0xFFB9A6FF), Brush.linearGradient(listOf(O.accent(0x2E7C8CFF), O.accent(0x2E7C8CFF))), null)
    HomeSection.STRESS   -> SectionLook("Courbes de la journée",        Lucide.zap,         O.energy, Brush.linearGradient(listOf(O.accent(0x24FFC94A), O.accent(0x24FFC94A))), null)
    HomeSection.MONITOR  -> SectionLook("Signes vitaux de la nuit",     Lucide.heartPulse,  O.stress, Brush.linearGradient(listOf(O.accent(0x24FF7A6B), O.accent(0x24FF7A6B))), null)
    HomeSection.TIMELINE -> SectionLook("Sommeil, repas, séances de la journée", Lucide.history, O.accent(0xFFD2C6FF), Brush.linearGradient(listOf(O.w(0x12FFFFFF), O.w(0x12FFFFFF))), null)
}
