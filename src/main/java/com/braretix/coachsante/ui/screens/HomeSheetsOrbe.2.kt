package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.drawOrbeArc

/** Glyphe Orbe « scores » : trois arcs concentriques. */
@Composable private fun ScoresGlyph() {
    Canvas(Modifier.size(26.dp)) {
        // Drawing coordinates use a 26-unit grid, so k turns one unit into pixels at whatever size
        // the canvas gets; here k equals one dp.
        val k = size.width / 26f
        // A gradient with two identical stops gives a solid-colour Brush. Radii go from outer
        // (10.5) to inner (3.2).
        drawOrbeArc(10.5f * k, 2.4f * k, 0.8793003f, Brush.linearGradient(listOf(O.accent(0xFFB9A6FFL), O.accent(0xFFB9A6FFL))), false, false)
        drawOrbeArc(6.8f * k, 2.4f * k, 0.66876686f, Brush.linearGradient(listOf(O.accent(0xFF4FD8A0L), O.accent(0xFF4FD8A0L))), false, false)
        drawOrbeArc(3.2f * k, 2.2f * k, 0.38265306f, Brush.linearGradient(listOf(O.accent(0xFFFF8A3DL), O.accent(0xFFFF8A3DL))), false, false)
    }
}

/** Poignée 6 points. */
@Composable private fun GripGlyph(color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Dots use a 24-unit grid on an 18dp canvas, so k is 0.75dp per unit.
        val k = size.width / 24f
        val xs = listOf(9f, 15f); val ys = listOf(5f, 12f, 19f)
        // Two columns by three rows give the six dots.
        for (x in xs) for (y in ys) drawCircle(color, 1.6f * k, Offset(x * k, y * k))
    }
}

/**
 * Interrupteur Orbe : piste pilule 48×28, pastille 22dp ;
 * on = gradient effort + ombre, pastille blanche ; off = piste translucide bordée.
 */
@Composable
private fun OrbeToggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // 50 percent corners make a full pill, a 14dp radius on the 28dp height.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .size(width = 48.dp, height = 28.dp)
            .clip(shape)
            .background(
                if (checked) Brush.horizontalGradient(O.effort)
                else Brush.linearGradient(listOf(O.w(0x1AFFFFFFL), O.w(0x1AFFFFFFL)))
            )
            .then(if (!checked) Modifier.border(1.dp, O.w(0x1AFFFFFFL), shape) else Modifier)
            .coachClickable(role = Role.Switch, onClick = { onChange(!checked) })
            .semantics(mergeDescendants = false) {
                contentDescription = "Afficher $label"
                stateDescription = if (checked) "Affichée" else "Masquée"
            }
            .padding(if (checked) 3.dp else 2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The 3dp padding when on leaves exactly 22dp of height for the thumb; the 2dp padding
        // when off leaves 24dp.
        Box(
            modifier = Modifier
                .size(22.dp)
                .then(if (checked) Modifier.shadow(elevation = 3.dp, shape = CircleShape) else Modifier)
                .clip(CircleShape)
                .background(if (checked) Color.White else O.text3)
        )
    }
}
