package com.braretix.coachsante.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.themed
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Curseur tactile « scrub » pour les graphes Canvas : vertical en pointillé +
 * callout pilule au sommet + point de valeur, suivant le doigt.
 *
 * Usage : [rememberScrub] → [scrubbable] sur la zone de dessin → [drawScrub]
 * en passant la valeur de la série la plus proche de l'abscisse (ou null).
 *
 * L'état contient l'abscisse (px) ; null = pas de curseur.
 */

@Composable
fun rememberScrub() = remember { mutableStateOf<Float?>(null) }

/** Branche le toucher (tap-to-toggle + drag) — à placer sur la zone de dessin. */
fun Modifier.scrubbable(state: MutableState<Float?>): Modifier =
    this.pointerInput(state) {
        // A tap within 14 px of the current cursor hides it. Any other tap moves the cursor to the
        // tap position.
        detectTapGestures { pos ->
            state.value = if (state.value != null && abs(state.value!! - pos.x) < 14f) null else pos.x
        }
    }.pointerInput(state) {
        detectHorizontalDragGestures(
            onDragStart = { pos -> state.value = pos.x },
            onHorizontalDrag = { change, _ -> state.value = change.position.x; change.consume() },
        )
    }

/**
 * Dessine le curseur : ligne pointillée, pilule au sommet ([label]), et un point
 * de valeur si [y] est fourni.
 */
fun DrawScope.drawScrub(
    measurer: TextMeasurer,
    x: Float,
    y: Float?,
    top: Float,
    bottom: Float,
    label: String,
    color: Color,
    maxX: Float = size.width,
) {
    // ligne verticale en pointillé
    drawLine(
        color = O.w(Color.White.copy(alpha = 0.55f)),
        start = Offset(x, top),
        end = Offset(x, bottom),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f)),
    )
    // point de valeur (mono-série)
    if (y != null) {
        // The larger disc is drawn first, so it leaves a 1.5 dp ring around the coloured dot.
        drawCircle(O.surface(0xFF16171B), radius = 6.dp.toPx(), center = Offset(x, y))
        drawCircle(color, radius = 4.5.dp.toPx(), center = Offset(x, y))
    }
    // pilule au sommet centrée sur le curseur, clamp aux bords
    val tl = measurer.measure(label, TextStyle(Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
    val padX = 8.dp.toPx(); val padY = 4.dp.toPx()
    val w = tl.size.width + padX * 2
    val h = tl.size.height + padY * 2
    // Clamps the pill to the range 0..maxX - w. The upper bound is floored at 0 because a pill
    // wider than maxX would otherwise make coerceIn throw. With maxX 300, w 80 and x 290, left is
    // 250 clamped to 220.
    val left = (x - w / 2f).coerceIn(0f, (maxX - w).coerceAtLeast(0f))
    // The pill sits 2 dp above top, but it is never placed above the canvas edge.
    val ptop = (top - h - 2.dp.toPx()).coerceAtLeast(0f)
    drawRoundRect(
        color = themed(Color(0xFF3A3B42), Color(0xFF15161E)),
        topLeft = Offset(left, ptop), size = Size(w, h),
        cornerRadius = CornerRadius(h / 2, h / 2),
    )
    // The text is inset by the same padding that was added to w and h.
    drawText(tl, topLeft = Offset(left + padX, ptop + padY))
}
