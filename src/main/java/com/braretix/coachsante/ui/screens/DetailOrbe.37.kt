package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.SleepNeed
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Neutral shows no word at all.
 */
private fun statusWord(s: Status): String? = when (s) {
    Status.NORMAL -> "Normal"
    Status.NEUTRAL -> null
    else -> s.label
}

/** Jauge : plage normale sur une piste, et un curseur-point marquant où tu te situes.
 * Pleine largeur, marges à droite/gauche. */
@Composable
private fun RangeBar(
    range: ClosedFloatingPointRange<Float>, current: Float?,
    modifier: Modifier = Modifier,
    barHeight: Dp, dot: Dp
) {
    // The box is as tall as the dot so the cursor fits; the thinner track and band are centred
    // vertically in it.
    BoxWithConstraints(modifier.fillMaxWidth().height(dot)) {
        // Span is floored at 0.001 so a single-point range still yields lo < hi and f never
        // divides by zero.
        val span = (range.endInclusive - range.start).coerceAtLeast(0.001f)
        // Marges : 55 % à gauche, 45 % à droite, élargies si la valeur déborde.
        val lo = minOf(range.start - span * 0.55f, (current ?: range.start) - span * 0.10f)
        // Example: range 6..8 gives span 2, so lo is 4.9 and hi is 8.9; a current of 10 widens hi
        // to 10.2 so the cursor stays on the track.
        val hi = maxOf(range.endInclusive + span * 0.45f, (current ?: range.endInclusive) + span * 0.10f)
        // Position relative (0..1) d'une valeur sur la jauge.
        fun f(v: Float) = ((v - lo) / (hi - lo)).coerceIn(0f, 1f)
        val w = maxWidth

        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(barHeight)
            .clip(RoundedCornerShape(50)).background(O.w(0x1AFFFFFF)))
        // Both ends go through f, so the band is clipped to the track and its width is never
        // negative.
        Box(Modifier.align(Alignment.CenterStart).offset(x = w * f(range.start))
            .width(w * (f(range.endInclusive) - f(range.start)))
            .height(barHeight).clip(RoundedCornerShape(50))
            .background(O.normal.copy(alpha = 0.5f)))
        // With no current value there is no cursor, and the margins fall back to the range bounds.
        if (current != null) {
            // Centres the dot on the value, then clamps it inside the bar; coerceIn needs w - dot
            // to be at least zero, so the bar must be at least dot wide.
            val x = (w * f(current) - dot / 2).coerceIn(0.dp, w - dot)
            Box(Modifier.align(Alignment.CenterStart).offset(x = x).size(dot)
                .clip(CircleShape).background(O.surface(0xFF191A26))
                .padding(2.dp).clip(CircleShape).background(O.text))
        }
    }
}

/** État vide (aucun article) : pas une rangée vierge, un indice discret. */
@Composable
private fun EmptyPlate(icon: ImageVector, text: String, color: Color = O.plate) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 54.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(color)
            .border(1.dp, O.border, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = O.text3)
        Spacer(Modifier.width(12.dp))
        Text(text, style = OType.caption)
    }
}

/**
 * A manual entry wins over a learned value.
 */
fun baseNote(n: SleepNeed) = when {
    n.manual -> "(saisi dans ton profil)"
    n.learned -> "(appris sur ${n.baseNights} nuits)"
    else -> "(par défaut)"
}

fun debtNote(n: SleepNeed) = when {
    n.debtMin > 0 -> "(¼ de ta dette de ${F.hm(n.debtMin)}, max 1 h par nuit)"
    else -> "(pas de dette)"
}

/**
 * Null (too few nights) is kept apart from zero (balanced); a negative bank is shown as a positive
 * debt.
 */
fun bankText(bank: Int?) = when {
    bank == null -> "Banque de sommeil : pas assez de nuits d'affilée pour la calculer (3 au moins). Une nuit sans montre casse la série ; tant qu'elle manque, pas de dette comptée."
    bank < 0 -> "Banque de sommeil (nuits d'affilée, 14 au plus, les nuits récentes pèsent plus) : dette de ${F.hm(-bank)} face à ton besoin de base. On en rembourse un quart par nuit, 1 h au plus : une dette se rattrape sur plusieurs nuits."
    bank > 0 -> "Banque de sommeil (nuits d'affilée) : ${F.hm(bank)} d'avance sur ton besoin de base."
    else -> "Banque de sommeil (nuits d'affilée) : à l'équilibre."
}

/**
 * Non-empty texts start with a space so they can be appended to another sentence.
 */
fun baseExplain(n: SleepNeed): String = when {
    n.manual -> ""
    n.learned -> " Le besoin de base est la durée médiane des nuits qui ont précédé tes meilleures récupérations, sur tes 6 derniers mois (sans les nuits de rattrapage après une dette)."
    else -> " Le besoin de base vaut 8 h tant qu'il n'y a pas assez de nuits pour l'apprendre (15 nuits avec une récupération mesurée), ou que tu ne l'as pas saisi dans Réglages › Profil."
}
