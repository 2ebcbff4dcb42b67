package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// ── Small components ────────────────────────────────────────────────────

@Composable
private fun StepRow(
    dot: @Composable () -> Unit,
    title: String,
    sub: String,
    time: Int,
    timeColor: Color = O.text
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 36dp slot keeps titles aligned across rows whatever the dot's size.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) { dot() }
        Spacer(Modifier.width(14.dp))
        // Weight takes all leftover width, keeping the time pinned to the trailing edge; long
        // subtitles stop at two lines with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, style = OType.bodyStrong)
            Text(sub, style = OType.small.copy(color = nightText2), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text(F.clock(time), style = OType.numberSmall.copy(color = timeColor, fontSize = 17.sp))
    }
}

@Composable
private fun NotePlate(color: Color, text: String, border: Boolean = false) {
    // Order matters: the top padding sits outside the clip so that gap stays untinted, clip runs
    // before background so the tint follows the 20dp corners, and the last padding insets the text
    // inside the plate. The optional border uses the same radius.
    Text(
        text,
        style = OType.body.copy(color = O.text),
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.13f))
            .then(if (border) Modifier.border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(20.dp)) else Modifier)
            .padding(14.dp)
    )
}
