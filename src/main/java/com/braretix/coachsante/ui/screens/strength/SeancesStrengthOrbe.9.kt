package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// Small stat cell: value above its label, with an accent background when the color is O.normal.
@Composable
private fun StatCellOrbe(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color? = null, // null falls back to the default text color
) {
    val valueColor = color ?: O.text
    // The background test uses the raw color, not valueColor, so a null color never gets the
    // accent background.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (color == O.normal) O.accent(0x1A5BD68A) else O.w(0x0DFFFFFF)
            )
            .padding(horizontal = 4.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Value and label are each held to one line. With no overflow set, text that is too long
        // is clipped rather than wrapped.
        Text(
            value,
            maxLines = 1,
            style = OType.numberSmall.copy(color = valueColor)
        )
        Text(
            label,
            maxLines = 1,
            style = OType.micro.copy(
                color = O.text2
            )
        )
    }
}
