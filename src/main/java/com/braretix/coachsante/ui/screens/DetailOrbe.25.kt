package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import com.braretix.coachsante.ui.theme.Sora

@Composable
private fun CuePill(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String) {
    // Percent form: 50% of the 32dp height gives 16dp corners and fully round ends. Clip and
    // border share this shape so the outline follows the fill.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .background(O.w(0x12FFFFFF))
            .border(1.dp, O.w(0x14FFFFFF), shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A null content description marks the icon as decorative; the label text carries the
        // meaning.
        Icon(icon, null, tint = O.w(0xFFC9CAE0), modifier = Modifier.size(13.dp))
        Text(
            buildAnnotatedString {
                // The trailing space keeps the label apart from the bold value in one Text.
                append("$label ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = Sora)) { append(value) }
            },
            maxLines = 1,
            style = OType.small.copy(color = O.w(0xFFC9CAE0)),
        )
    }
}
