package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.util.Locale
import kotlin.math.abs

/**
 * Deltas within ±0.05 get no sign, so -0.03 prints with no "−". The minus is the typographic "−",
 * not a hyphen.
 */
private fun signedYears(d: Double) =
    (if (d > 0.05) "+" else if (d < -0.05) "−" else "") + F.n1(abs(d))

// ═════════════════════════════════════════════════════════════════════════
// ORBE — bandeau de confiance
//
// Un léger dégradé teinté par la couleur de confiance suggère la qualité
// des données.
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun ConfidenceBannerOrbe(
    confidence: Int, sub: String,
    onClick: () -> Unit,
) {
    val c = orbeConfidenceColor(confidence)
    // The same shape feeds clip and border, so the 1dp border follows the clipped corners.
    val shape = RoundedCornerShape(22.dp)
    // Clipping comes before the background so the gradient takes the rounded corners. Padding
    // comes last so the click area spans the whole row, padding included.
    Row(
        Modifier
            .fullBleed(4.dp)
            .fillMaxWidth()
            .height(62.dp)
            .clip(shape)
            .background(Brush.linearGradient(
                0.0f to c.copy(alpha = 0.16f),
                0.6f to O.surface(0xC7161420),
            ))
            .border(1.dp, c.copy(alpha = 0.28f), shape)
            .coachClickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SealBadge(c)
        // The weight takes the width left after the badge and icon, so the arrow stays at the end
        // and a long subtitle is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text("Niveau de confiance : $confidence %",
                maxLines = 1,
                style = OType.bodyStrong.copy(color = orbeSoft(c), fontSize = 16.sp))
            Text(sub, style = OType.small.copy(color = O.muted),
                modifier = Modifier.padding(top = 1.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Lucide.moveRight, null, Modifier.size(18.dp), tint = O.muted)
    }
}

// ═════════════════════════════════════════════════════════════════════════
// ORBE — cercle âge biologique
// ═════════════════════════════════════════════════════════════════════════

// Fraction de l'anneau selon l'écart signé, null sans écart connu.
private fun ringFraction(delta: Double?): Float? =
    delta?.let { (0.55 - it / 8.0).toFloat().coerceIn(0.08f, 0.96f) }

/**
 * Only a delta above +0.05 is tinted as a warning; zero and negative deltas stay normal. This uses
 * the same threshold as the sign in signedYears.
 */
private fun deltaTone(d: Double?): Color = when {
    d == null -> O.text3
    d > 0.05 -> O.warn
    else -> O.normal
}

// Écart toujours signé ; les très petits écarts gardent deux décimales.
private fun markerYears(d: Double) =
    if (abs(d) < 0.005) "0,0"
    else "${if (d > 0) "+" else "−"}${if (abs(d) < 0.05) "%.2f".format(Locale.FRENCH, abs(d)) else F.n1(abs(d))}"
