package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora

@Composable
private fun Risk(icon: ImageVector, color: Color, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        // With the Row aligned to the top, 2dp of padding centres the 16dp icon on the first 20sp
        // text line: (20 - 16) / 2 = 2.
        Icon(icon, null, tint = color, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Spacer(Modifier.width(9.dp))
        Text(
            text, style = OType.caption.copy(color = O.textSoft, fontSize = 14.sp, lineHeight = 20.sp)
        )
    }
}

@Composable
private fun SessionChip(p: PlannedToday, modifier: Modifier) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background so the fill takes the rounded corners, and padding comes last
    // so it insets only the text.
    Column(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(O.accent(0x14FF8A3D))
            .border(1.dp, O.accent(0x2EFF8A3D), shape)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Both lines are limited to one line with an ellipsis so they fit inside the fixed 44dp
        // height.
        Text(
            p.name, style = OType.bodyStrong.copy(fontSize = 13.sp, lineHeight = 17.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = O.effortSoft, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    append(
                        when (p.kind) {
                            PlannedToday.Kind.STRENGTH -> "Musculation"
                            PlannedToday.Kind.CARDIO -> "Cardio"
                            PlannedToday.Kind.WALK -> "Marche"
                        }
                    )
                }
                // A count of zero or below drops the suffix, leaving only the kind label.
                if (p.sets > 0) append(" · ${p.sets} séries")
            },
            style = OType.micro.copy(color = O.text2), maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
