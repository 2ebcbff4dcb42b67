package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.math.abs

// Tile showing the bank value with its label and a gauge centred on zero:
// negative values fill to the left, positive values to the right.
@Composable
private fun BankTile(
    bank: Int?,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(NightPlate)
            .border(1.dp, O.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(
            buildAnnotatedString {
                append("Banque")
                withStyle(SpanStyle(color = O.text3)) { append(" · nuits d'affilée") }
            },
            maxLines = 1,
            style = OType.small.copy(color = NightText2),
        )
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
            // The sign is dropped from the number; direction is shown by the label and by which
            // side the gauge fills.
            val text = bank?.let { F.hm(abs(it)) } ?: "—"
            Text(text, style = OType.number)
            if (bank == null) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "pas assez de nuits", style = OType.small.copy(color = NightText2),
                    modifier = Modifier.padding(bottom = 3.dp), maxLines = 1,
                )
            } else {
                // Both thresholds are strict, so exactly ±60 still reads "équilibrée"; only the
                // deficit side uses the warning colour.
                val (lbl, color) = when {
                    bank < -60 -> "retard" to O.warn
                    bank > 60 -> "avance" to O.normal
                    else -> "équilibrée" to O.normal
                }
                Spacer(Modifier.width(6.dp))
                Text(lbl, style = OType.small.copy(color = color, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(bottom = 3.dp))
            }
        }
        Box(Modifier.fillMaxWidth().padding(top = 14.dp).height(16.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) {
                val h = 8.dp.toPx()
                // Centres the 8dp track vertically inside the 16dp box.
                val top = (size.height - h) / 2
                val mid = size.width / 2
                drawRoundRect(O.w(0x14FFFFFF), topLeft = Offset(0f, top),
                    size = Size(size.width, h), cornerRadius = CornerRadius(h / 2))
                // With no bank only the empty track and centre mark are drawn.
                if (bank != null) {
                    // Fill length is bank/240 clamped to [-1, 1] times half the width, so ±240 or
                    // more reaches the edge. Example: bank = -120 gives -0.5 × mid, filling left
                    // of centre over half of that side.
                    val len = ((bank / 240f).coerceIn(-1f, 1f)) * mid
                    // For a negative length the rect starts at mid + len with width -len, keeping
                    // the size positive; zero draws no fill.
                    if (len < 0f) drawRoundRect(
                        Brush.horizontalGradient(listOf(O.warn, O.accent(0xFFB9A6FF)),
                            startX = mid + len, endX = mid),
                        topLeft = Offset(mid + len, top), size = Size(-len, h), cornerRadius = CornerRadius(h / 2))
                    else if (len > 0f) drawRoundRect(
                        Brush.horizontalGradient(listOf(O.accent(0xFFB9A6FF), O.normal),
                            startX = mid, endX = mid + len),
                        topLeft = Offset(mid, top), size = Size(len, h), cornerRadius = CornerRadius(h / 2))
                }
                // Drawn last so the centre mark stays visible on top of the fill.
                drawLine(O.w(0x59FFFFFF), start = Offset(mid, 0f),
                    end = Offset(mid, size.height), strokeWidth = 1f)
            }
        }
    }
}
