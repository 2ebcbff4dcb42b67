package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin

/** Petits éléments communs aux pages Biologie (espaces, titres, séparateurs, dessin du cadran). */

@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))

@Composable
internal fun CatsHeader() = BioSectionHeader("Par famille")

@Composable
internal fun OthersHeader() = BioSectionHeader("Autres signaux")

@Composable
private fun BioSectionHeader(text: String) =
    Text(text.uppercase(), style = OType.kicker, modifier = Modifier.padding(start = 4.dp, top = 22.dp))

/** Filet entre deux lignes d'une plaque, décalé de [inset] à gauche. */
@Composable
fun BioDivider(inset: Dp = 16.dp, marginTop: Dp = 0.dp, color: Color = BioO.divider) =
    Box(Modifier.padding(start = inset, top = marginTop).fillMaxWidth().height(1.dp).background(color))

/** Remonte le contenu de [by] : il est placé plus haut et prend d'autant moins de place. */
fun Modifier.pullUp(by: Dp) = layout { m, c ->
    val p = m.measure(c); val d = by.roundToPx()
    layout(p.width, (p.height - d).coerceAtLeast(0)) { p.place(0, -d) }
}

/** Version claire d'une teinte, pour le texte posé sur le fond sombre. */
fun Color.orbeSoft(): Color = lerp(this, O.text, 0.3f)

/** Couleur du niveau de confiance (mêmes seuils que [confidenceLevel]). */
fun orbeConfidenceColor(c: Int): Color = when {
    c >= 80 -> O.normal
    c >= 50 -> O.warn
    else -> O.alert
}

// Cadran de l'âge : 280,8° à partir de 129,6° (degrés, sens horaire depuis 3 h).
internal fun angleOf(lo: Ref.DoubleRef, hi: Ref.DoubleRef, v: Double): Double =
    129.6 + 280.8 * ((v - lo.element) / (hi.element - lo.element)).coerceIn(0.0, 1.0)

internal fun pointAt(c: Offset, deg: Double, r: Float): Offset {
    val a = Math.toRadians(deg)
    return Offset(c.x + r * cos(a).toFloat(), c.y + r * sin(a).toFloat())
}

/** Texte centré sur [x], posé sur sa ligne de base [y]. */
internal fun DrawScope.textAt(m: TextMeasurer, text: AnnotatedString, style: TextStyle, x: Float, y: Float) {
    val r = m.measure(text, style)
    drawText(r, topLeft = Offset(x - r.size.width / 2f, y - r.firstBaseline))
}

internal fun DrawScope.textAt(m: TextMeasurer, text: String, style: TextStyle, x: Float, y: Float) =
    textAt(m, AnnotatedString(text), style, x, y)

/** Petit anneau de catégorie : [fraction] de l'anneau en [ring], icône au centre ; terne sans valeur. */
@Composable
internal fun MiniOrbe(fraction: Float?, ring: Color, icon: ImageVector, iconTint: Color, dim: Boolean = fraction == null) {
    Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(38.dp)) {
            val w = 3.dp.toPx()
            drawCircle(O.w(0x1FFFFFFF), radius = size.minDimension / 2f - w, style = Stroke(w))
            if (fraction != null) drawArc(ring.copy(alpha = if (dim) 0.4f else 1f), -90f, 360f * fraction, false,
                topLeft = Offset(w, w), size = androidx.compose.ui.geometry.Size(size.width - 2 * w, size.height - 2 * w),
                style = Stroke(w, cap = StrokeCap.Round))
        }
        Icon(icon, null, Modifier.size(16.dp), tint = if (dim) O.text3 else iconTint)
    }
}

/** Courbe simple des dernières valeurs. */
@Composable
internal fun OrbeSpark(values: List<Float>, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        if (values.size < 2) return@Canvas
        val lo = values.min(); val span = (values.max() - lo).takeIf { it > 0f } ?: 1f
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = size.width * i / (values.size - 1); val y = size.height * (1f - (v - lo) / span)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round))
    }
}

/** Bouton « … » qui ouvre un menu d'actions ([items] : libellé → action). */
@Composable
internal fun OrbeMoreMenu(items: List<Pair<String, () -> Unit>>, description: String) {
    var open by remember { mutableStateOf(false) }
    Box {
        GlassButton(Lucide.Ellipsis, description, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
            }
        }
    }
}
