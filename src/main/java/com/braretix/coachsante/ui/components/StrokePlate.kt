package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O

/** Opacité du verre d'une plaque. */
enum class GlassIntensity(val alpha: Float) { Regular(0.72f) }

/**
 * Plaque de verre cerclée d'un trait : fond du verre à l'opacité [intensity], trait clair, et
 * une lueur [glow] en haut quand elle est donnée.
 */
@Composable
fun StrokePlate(
    modifier: Modifier = Modifier,
    glow: Color? = null,
    intensity: GlassIntensity = GlassIntensity.Regular,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    var m = modifier.clip(shape).background(O.plate.copy(alpha = O.plate.alpha * intensity.alpha / GlassIntensity.Regular.alpha))
    if (glow != null) m = m.drawBehind {
        val c = Offset(size.width / 2f, 0f)
        drawCircle(Brush.radialGradient(listOf(glow.copy(alpha = 0.3f), Color.Transparent), c, size.width * 0.6f), size.width * 0.6f, c)
    }
    Box(m.border(1.dp, O.borderStrong, shape), content = content)
}
