package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.inter

/**
 * Stat card with a tinted icon, a one-line label, a value with an optional unit,
 * an optional sub-line and an optional extra slot.
 */
@Composable
private fun StatTile(
    label: String,
    icon: ImageVector,
    iconTint: Color,
    value: String,
    unit: String?,
    sub: String?,
    subColor: Color,
    modifier: Modifier,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The same shape drives both the clip and the border, so the 1dp outline follows the rounded
    // corners of the background.
    val tileShape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .clip(tileShape)
            .background(O.plate)
            .border(1.dp, O.w(0x1AFFFFFFL), tileShape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description; the label text beside it carries the meaning.
            Icon(icon, null, modifier = Modifier.size(13.dp), tint = iconTint)
            Spacer(Modifier.width(5.dp))
            Text(
                label,
                style = OType.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier,
            )
        }
        Text(
            buildAnnotatedString {
                append(value)
                // The unit is left out when the value is the em-dash placeholder.
                if (value != "\u2014" && unit != null) {
                    // The unit gets its own smaller, secondary span with a leading space, so only
                    // the value takes the OType.number size.
                    withStyle(
                        SpanStyle(
                            color = O.text2,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = inter,
                        ),
                    ) { append(" $unit") }
                }
            },
            style = OType.number,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp),
        )
        if (sub != null) {
            // Any sub colour other than O.text3 is drawn SemiBold, so a tinted sub-line stands out
            // and the default one stays Normal.
            Text(
                sub,
                style = OType.micro.copy(
                    color = subColor,
                    fontWeight = if (subColor != O.text3) FontWeight.SemiBold else FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        // The extra slot runs inside this Column's scope, so whatever it emits stacks below the
        // sub-line with the same start alignment.
        if (extra != null) {
            extra()
        }
    }
}
