package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// Rounded card with an uppercase label, an optional number and an optional subtitle.
@Composable
private fun HomeTile(label: String, value: Int?, labelColor: Color, sub: String?, subColor: Color, modifier: Modifier, onClick: () -> Unit) {
    // One shape is shared by clip and border so their corners line up.
    val shape = RoundedCornerShape(20.dp)
    // The height is fixed rather than wrapping, 4dp taller only when a subtitle is present, so
    // tiles in a row keep matching heights.
    Column(
        modifier
            .height(if (sub != null) 62.dp else 58.dp)
            .clip(shape)
            .background(O.tileOnSky)
            .border(1.dp, O.w(0x1AFFFFFF), shape)
            .coachClickable(onClick = onClick),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label.uppercase(), style = OType.tileLabel.copy(color = labelColor))
        // A null value shows a dash instead of a number, so a missing reading is never displayed
        // as zero.
        Text(value?.toString() ?: "—", style = OType.number)
        if (sub != null) Text(
            sub, style = OType.micro.copy(color = subColor),
            maxLines = 1,
        )
    }
}
