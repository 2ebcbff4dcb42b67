package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora

/** Petite pill : libellé suivi de la valeur en gras. */
@Composable
private fun NightPill(label: String, value: String) {
    // The int argument is a percentage, so 50 makes each end a full semicircle at any width. The
    // same shape is used for the clip and the border so both follow one outline.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .height(30.dp)
            .clip(shape)
            .background(O.w(0x12FFFFFF))
            .border(1.dp, O.w(0x17FFFFFF), shape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With the height fixed at 30dp, a second line would not fit, so the text stays on one
        // line.
        Text(
            buildAnnotatedString {
                // The trailing space is what separates the label from the value.
                append("$label ")
                // Only the value gets the text color, weight and font. The label keeps the muted
                // small style.
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) { append(value) }
            },
            maxLines = 1,
            style = OType.small.copy(color = O.w(0xFFC9CAE0))
        )
    }
}
