package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

@Composable
private fun ProgramStat(label: String, value: String, color: Color, modifier: Modifier) {
    val shape = RoundedCornerShape(18.dp)
    // Clip and border share one shape so fill and outline keep matching corners; padding comes
    // last so it insets only the text.
    Column(modifier.clip(shape).background(O.plate).border(1.dp, O.border, shape).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(value, style = OType.number.copy(color = color))
        // One line with ellipsis, so a long label never grows the stat's height.
        Text(label, style = OType.micro.copy(color = O.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
