package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

/** Barre σ centrée pour une ligne de Détail. */
@Composable
private fun SigmaRow(label: String, weight: String?, z: Double?,
                     grad: List<Color>, posColor: Color = O.recoverySoft,
                     pending: Boolean = false) = Row(
    Modifier.fillMaxWidth().height(27.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // Étiquette + poids discret (gagne la place)
    Text(buildAnnotatedString {
        append(label)
        weight?.let { withStyle(SpanStyle(color = O.text3)) { append(" $it") } }
    }, style = OType.caption.copy(color = O.text),
        modifier = Modifier.weight(1f), maxLines = 1,
        overflow = TextOverflow.Ellipsis, softWrap = false)
    // Barre σ centrée (porte l'information, ±2σ plafonné)
    Canvas(Modifier.width(92.dp).height(14.dp)) {
        val h = 8.dp.toPx(); val cy = (size.height - h) / 2f; val mid = size.width / 2f
        drawRoundRect(O.w(0x12FFFFFFL), topLeft = Offset(0f, cy),
            size = Size(size.width, h), cornerRadius = CornerRadius(h / 2f))
        if (z != null) {
            // z is halved and clamped so ±2σ fills one half exactly. For example, on a 92 px
            // canvas (mid 46), z = 1 gives len 23 and z = 3 is capped at 46.
            val len  = ((z / 2.0).coerceIn(-1.0, 1.0) * mid).toFloat()
            // When z is zero, len is 0 and only the track and centre line are drawn.
            if (len > 0f) {
                // The gradient spans only mid to mid + len, so every bar shows the whole colour
                // range.
                drawRoundRect(Brush.horizontalGradient(grad, startX = mid, endX = mid + len),
                    topLeft = Offset(mid, cy), size = Size(len, h),
                    cornerRadius = CornerRadius(h / 2f))
            } else if (len < 0f) {
                // A negative len grows leftward from the centre, so the rect starts at mid + len
                // with width −len.
                drawRoundRect(O.warn, topLeft = Offset(mid + len, cy), size = Size(-len, h),
                    cornerRadius = CornerRadius(h / 2f))
            }
        }
        // The centre tick is drawn last so it stays visible over either bar.
        drawLine(O.w(0x4DFFFFFFL), Offset(mid, 0f), Offset(mid, size.height), 1f)
    }
    // Valeur signée
    val txt = when { pending -> "en attente"; z == null -> "—"
                     else -> (if (z >= 0) "+" else "−") + F.n1(kotlin.math.abs(z)) + " σ" }
    // The pending flag changes only the text. Colour still follows z, and zero counts as positive.
    Text(txt, style = OType.numberSmall.copy(
        color = when { z == null -> O.text3; z >= 0 -> posColor; else -> O.accent(0xFFFFC266L) },
        fontSize = 13.sp, textAlign = TextAlign.End),
        modifier = Modifier.widthIn(min = 50.dp), maxLines = 1, softWrap = false)
}
