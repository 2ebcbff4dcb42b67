package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.sora

@Composable
fun OrbeMarkerTicks(
    label: String,
    min: Double, max: Double, value: Double?, valueLabel: String?,
    lo: String, hi: String, higherIsBetter: Boolean,
    trailing: String, trailingUnit: String, tone: Color,
    empty: String?, onClick: (() -> Unit)?, normal: ClosedFloatingPointRange<Double>? = null,
    smallTrailing: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    // Normalised to 0..1 and clamped, so out-of-range values pin to an end. Example: min 0, max
    // 10, value 12.5 gives 1.0. Null means no marker.
    val pos = value?.let { ((it - min) / (max - min)).coerceIn(0.0, 1.0).toFloat() }
    // Cliquable seulement quand une action est fournie.
    var base = Modifier.fillMaxWidth().padding(top = 14.dp)
    // Clip comes before the click modifier so the press feedback stays inside the rounded shape.
    if (onClick != null) base = base.clip(RoundedCornerShape(10.dp)).coachClickable(onClick = onClick)
    Column(base) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label, style = OType.bodyStrong.copy(fontSize = 14.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (onClick != null) Icon(Lucide.chevronRight, null, Modifier.size(15.dp), tint = O.text3)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                // Légendes ancrées à gauche/droite, masquées quand le marqueur
                // s'en approche ou quand aucune valeur n'est disponible.
                BoxWithConstraints(Modifier.fillMaxWidth().height(18.dp)) {
                    val boxW = maxWidth
                    val offDp: Dp? = pos?.let { boxW * it }
                    // Legends fade once the marker is within 64dp of the left edge or 84dp of the
                    // right. Example: boxW 300dp and pos 0.9 give 270dp, which is past 216dp, so
                    // hi hides. Both also hide when the empty text takes the start slot.
                    val hideLo = (offDp != null && offDp < 64.dp) ||
                        (pos == null && empty != null)
                    val hideHi = (offDp != null && offDp > boxW - 84.dp) ||
                        (pos == null && empty != null)
                    Text(
                        lo, color = O.text3.copy(alpha = if (hideLo) 0f else 0.85f),
                        style = OType.micro,
                        modifier = Modifier.align(Alignment.BottomStart),
                    )
                    Text(
                        hi, color = O.text3.copy(alpha = if (hideHi) 0f else 0.85f),
                        style = OType.micro,
                        modifier = Modifier.align(Alignment.BottomEnd),
                    )
                    // Libellé de la valeur placé sous le marqueur, gardé dans la largeur.
                    if (pos != null && valueLabel != null) {
                        // The label starts 20dp left of the marker and is clamped to [0, boxW -
                        // 56dp]. Example: boxW 300dp and pos 1.0 give 280dp, clamped to 244dp.
                        // coerceAtLeast(0.dp) keeps the upper bound from falling below the lower
                        // one when the box is under 56dp wide, since coerceIn would throw then.
                        val off = boxW * pos - 20.dp
                        val maxOff = boxW - 56.dp
                        Text(
                            valueLabel,
                            style = OType.micro.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            modifier = Modifier.align(Alignment.BottomStart)
                                .offset(x = off.coerceIn(0.dp, maxOff.coerceAtLeast(0.dp))),
                        )
                    }
                    if (pos == null && empty != null) Text(
                        empty, style = OType.micro, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.align(Alignment.BottomStart),
                    )
                }
                Canvas(
                    modifier = Modifier.fillMaxWidth().height(16.dp).padding(top = 3.dp),
                    onDraw = remember<DrawScope.() -> Unit>(pos, higherIsBetter, min, max, tone, normal) {
                        { drawOrbeMarkerTicks(pos, higherIsBetter, min, max, tone, normal) }
                    },
                )
            }
            // Colonne à largeur fixe, alignée à droite.
            Spacer(Modifier.width(14.dp))
            // Fixed width gives the bar the same width in every row.
            Column(Modifier.width(62.dp), horizontalAlignment = Alignment.End) {
                Text(
                    trailing, maxLines = 1,
                    style = TextStyle(
                        color = if (tone == O.text3) O.text3 else orbeSoft(tone),
                        fontSize = if (smallTrailing) 13.sp else 17.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = sora,
                    ),
                )
                Text(trailingUnit, style = OType.micro)
            }
        }
        action?.invoke()
    }
}
