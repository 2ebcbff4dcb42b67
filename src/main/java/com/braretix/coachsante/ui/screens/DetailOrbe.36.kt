package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.inter
import kotlin.ranges.ClosedFloatingPointRange

@Composable
private fun RangeTile(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    value: String?,
    unit: String,
    st: Status,
    range: ClosedFloatingPointRange<Float>?,
    current: Float?,
    fmt: (Float) -> String,
    modifier: Modifier,
) {
    // The same shape is used for clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(O.plate)
            .border(width = 1.dp, color = O.w(0x1AFFFFFF), shape = shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description; the label text next to it carries the meaning.
            Icon(icon, null, Modifier.size(14.dp), tint = O.recoverySoft)
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                style = OType.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Weight 1 lets the number take the remaining width, keeping the status word at the
            // right edge.
            Text(
                buildAnnotatedString {
                    // With no value, a dash stands in, and the unit is left off so it never trails
                    // a placeholder.
                    append(value ?: "—")
                    if (value != null) {
                        withStyle(
                            SpanStyle(
                                color = O.text2,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = inter,
                            )
                        ) { append(" $unit") }
                    }
                },
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = OType.number.copy(fontSize = 24.sp, lineHeight = 28.sp),
            )
            // Le mot d'état n'est affiché que si statusWord en renvoie un.
            val mot = statusWord(st)
            if (mot != null) {
                Text(
                    mot,
                    style = OType.small.copy(color = orbeStatusColor(st), fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        // A null range gives no bar. The fallback text uses value to tell apart a reading whose
        // range is still being computed from a tile with no reading at all.
        if (range != null) {
            RangeBar(range, current,
                modifier = Modifier.padding(top = 10.dp),
                barHeight = 5.dp, dot = 11.dp)
            // Libellés sous la rampe — discrets (micro), posés à ses extrémités puis au milieu.
            Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.Top) {
                Text(fmt(range.start), style = OType.micro)
                // The weighted centre label takes the spare width, pushing the formatted start and
                // end bounds to the two edges under the bar.
                Text("ta plage", style = OType.micro.copy(textAlign = TextAlign.Center), modifier = Modifier.weight(1f))
                Text(fmt(range.endInclusive), style = OType.micro)
            }
        } else {
            Text(
                if (value != null) "Plage en cours de calcul" else "Pas de mesure",
                style = OType.micro,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}
