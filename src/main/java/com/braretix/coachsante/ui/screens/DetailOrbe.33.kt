package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// Draws one sign cell: an outlined empty circle for the first cell or a blank sign,
// a gradient dot for '=', and a tinted dot holding the sign otherwise.
@Composable
private fun SignDot(sign: Char, first: Boolean) {
    val size = 22.dp
    // Clipping before the background makes every fill circular; the border passes CircleShape
    // itself so the outline matches.
    val mod = Modifier
        .size(size)
        .clip(CircleShape)
    when {
        // The first check wins, so the first cell is always an empty outline whatever its sign,
        // and a blank sign never shows text.
        first || sign == ' ' -> {
            Box(
                modifier = mod.border(1.5.dp, O.accent(0x80d2c6ff), CircleShape)
            )
        }
        sign == '=' -> {
            Box(
                modifier = mod.background(
                    Brush.linearGradient(listOf(
                        O.accent(0xff7c8cff), O.accent(0xffb9a6ff)
                    ))
                ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "=",
                    style = OType.numberSmall.copy(
                        color = getNightInk(), fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                )
            }
        }
        else -> {
            // Only the Unicode minus sign U+2212 gets this tint and O.normalSoft text; an ASCII
            // hyphen falls through to the neutral background like any other sign.
            val isMinus = sign == '\u2212'
            val bg = if (isMinus) O.accent(0x245bd68a) else O.w(0x14ffffff)
            val fg = if (isMinus) O.normalSoft else O.accent(0xffd2c6ff)
            Box(modifier = mod.background(bg), contentAlignment = Alignment.Center) {
                Text(text = sign.toString(), style = OType.numberSmall.copy(color = fg, fontSize = 14.sp))
            }
        }
    }
}
