package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.Pair

// Small stat column: icon and label, value, optional sub-line and optional extra label/value pair.
@Composable
private fun SideStat(
    icon: ImageVector, label: String, value: String, sub: String?,
    subColor: Color, align: androidx.compose.ui.Alignment.Horizontal,
    modifier: Modifier, extra: Pair<String, String>? = null
) {
    // The column is fixed at 88dp, so single-line texts that run longer are cut rather than
    // wrapped or widening the stat.
    Column(
        modifier = modifier.width(88.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = align
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null content description leaves the icon decorative; the label text beside it
            // carries the meaning.
            Icon(icon, null, Modifier.size(13.dp), tint = O.w(0xBFE2DEFF))
            Spacer(Modifier.width(5.dp))
            Text(label, style = OType.small.copy(color = O.w(0xBFE2DEFF)))
        }
        Text(value, style = OType.number.copy(fontSize = 21.sp), modifier = Modifier.padding(top = 2.dp), maxLines = 1)
        // The sub-line is skipped when null. It is drawn at normal weight only when subColor is
        // exactly nightText2, and semibold for any other colour.
        if (sub != null) Text(sub, maxLines = 1, style = OType.micro.copy(color = subColor,
            fontWeight = if (subColor == nightText2) FontWeight.Normal else FontWeight.SemiBold))
        // first is drawn as a small label and second as a 15sp number, set 8dp below the main
        // stat.
        if (extra != null) {
            Text(extra.first, style = OType.micro.copy(color = O.w(0xBFE2DEFF)),
                modifier = Modifier.padding(top = 8.dp), maxLines = 1)
            Text(extra.second, style = OType.number.copy(fontSize = 15.sp), maxLines = 1)
        }
    }
}
