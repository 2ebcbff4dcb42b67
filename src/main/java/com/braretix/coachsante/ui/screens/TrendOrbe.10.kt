package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

/** Auswählbarer Pillen-Chip. */
@Composable
fun GlassChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // 50 means percent of the smaller side, so the ends stay fully round at any width; the same
    // shape is given to clip and border so both follow one outline.
    val shape = RoundedCornerShape(50)
    // The label color is named bg: a selected chip fills with O.text and writes its label in O.bg,
    // so selection inverts the pair. Unselected chips keep a border so their edge shows; selected
    // ones make it transparent.
    val bg = if (selected) O.bg else O.w(0xFFE4E2EE)
    Box(
        modifier = Modifier.height(34.dp).clip(shape)
            .background(if (selected) O.text else O.w(0x14FFFFFF))
            .border(1.dp, if (selected) Color.Transparent else O.w(0x24FFFFFF), shape)
            .coachClickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp), contentAlignment = Alignment.Center,
    ) {
        // A single line keeps the label inside the fixed 34.dp height.
        Text(text, maxLines = 1, style = OType.small.copy(color = bg, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium))
    }
}

/** Status-Pille (Farbpunkt + Text). */
@Composable
fun StatusPill(label: String, s: Status) {
    // One status color feeds the fill at 16% alpha, the border at 30% and the solid dot.
    val c = orbeStatusColor(s)
    val shape = RoundedCornerShape(50)
    Row(
        Modifier.height(28.dp).clip(shape).background(c.copy(alpha = 0.16f))
            .border(1.dp, c.copy(alpha = 0.30f), shape).padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1, style = OType.caption.copy(color = statusSoft(s), fontWeight = FontWeight.SemiBold))
    }
}
