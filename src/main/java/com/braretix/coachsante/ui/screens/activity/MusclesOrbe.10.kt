package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// ── Notches : 5 segments, le dernier palier atteint en pleine couleur ────────

@Composable
private fun Notches(lit: Int, color: Color, all: Boolean = false) {
    Row(
        modifier = Modifier.padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Example: lit = 3 gives two segments at 60% alpha, the third in full color and the last
        // two as holes. lit of 0 or less leaves all five as holes; above 5, none is in full color.
        repeat(5) { i ->
            val col = when {
                // all takes precedence over lit, so every segment gets the same 35% alpha.
                all -> color.copy(alpha = .35f)
                // Tested before i == lit - 1, so no segment at or past lit is ever colored.
                i >= lit -> O.w(0x14FFFFFF)   // trou : diff. de fond
                i == lit - 1 -> color
                else -> color.copy(alpha = .6f)
            }
            Box(
                Modifier
                    .size(5.dp, 16.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(col),
            )
        }
    }
}

// ── Ligne d'aide (libellé + plage coloré · courte description) ───────────────

@Composable
private fun HelpLine(
    title: String,
    range: String?,
    color: Color,
    text: String,
    glyph: @Composable () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        glyph()
        Column {
            Text(
                buildAnnotatedString {
                    append(title)
                    // With a null range, only the title shows, without the " · " separator.
                    if (range != null) {
                        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Medium)) {
                            append(" · $range")
                        }
                    }
                },
                style = OType.bodyStrong,
            )
            Text(text, style = OType.caption.copy(lineHeight = 19.sp))
        }
    }
}
