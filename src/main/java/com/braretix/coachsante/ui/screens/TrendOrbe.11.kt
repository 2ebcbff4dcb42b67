package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O

@Composable
fun GlowPlate(
    glow: Color?,
    modifier: Modifier = Modifier,
    radius: Dp = 26.dp,
    color: Color = O.plateStrong,
    glowAlpha: Float = 0.14f,
    glowAtStart: Boolean = false,
    padding: PaddingValues = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(radius)
    // Modifier order matters: clip comes first so the background and glow stay inside the rounded
    // shape, the glow paints over the background but under the content, and padding comes last so
    // it insets only the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color)
            .then(
                if (glow != null) Modifier.androidxDrawGlow(glow, glowAlpha, glowAtStart) else Modifier
            )
            .border(1.dp, O.w(0x17FFFFFFL), shape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

// Radial glow drawn behind the content, centred on the top edge near the start or the end.
private fun Modifier.androidxDrawGlow(c: Color, a: Float, atStart: Boolean): Modifier = drawBehind {
    // Horizontal centre sits at 12% or 88% of the width, e.g. a 300px plate gives x=36 or 264.
    val cx = if (atStart) size.width * 0.12f else size.width * 0.88f
    val cy = 0f
    val center = Offset(cx, cy)
    // With cy at 0, only the lower half shows inside the clip.
    val r = 120.dp.toPx()
    // The default glowAlpha 0.14 gives alpha 0.224 at the centre and 0.07 midway, fading to
    // transparent at r.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(c.copy(alpha = a * 1.6f), c.copy(alpha = a * 0.5f), Color.Transparent),
            center = center,
            radius = r
        ),
        radius = r,
        center = center
    )
}
