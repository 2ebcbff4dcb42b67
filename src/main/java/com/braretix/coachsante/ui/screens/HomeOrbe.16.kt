package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

@Composable
private fun ColumnScope.energyPlateContent(current: Double?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Lucide.zap, null, Modifier.size(13.dp), tint = O.energy)
        Spacer(Modifier.width(6.dp))
        Text("Énergie", style = OType.small)
    }
    // toInt truncates, so 87.9 shows as "87 %". A null value shows a dash instead of a number.
    Text(current?.let { "${it.toInt()} %" } ?: "—", style = OType.bigNumber)
    // Progress bar: track plus a gradient fill sized to the percentage
    Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(O.w(0x1AFFFFFF)), contentAlignment = Alignment.TopStart) {
        // Null counts as zero, and the fraction is clamped, so 142 fills the whole bar and -5
        // leaves it empty.
        val pct = ((current ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f)
        Box(Modifier.fillMaxWidth(pct).height(6.dp).clip(RoundedCornerShape(3.dp))
            .background(Brush.horizontalGradient(listOf(O.accent(0xFFFF8A3D), O.energy))))
    }
}

/**
 * This when has no else branch, so every Status must map to a color here. GOOD_LOW and GOOD_HIGH
 * share the normal color.
 */
fun orbeStatusColor(s: Status): Color = when (s) {
    Status.NORMAL, Status.GOOD_LOW, Status.GOOD_HIGH -> O.normal
    Status.WARN, Status.LOW -> O.warn
    Status.ALERT -> O.alert
    Status.ABOVE -> O.above
    Status.NEUTRAL -> O.text3
}
