package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.MuscleGroup
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.math.min

// The body plate: a framed box holding the front and back muscle drawings side by side,
// each with a caption, with the muscle groups coloured through the supplied colour lookup.
@Composable
private fun BodyPlate(colorOf: (MuscleGroup?) -> Color, glow: Color) {
    val bodyMaxH = 226.dp
    Box(
        Modifier
            .bleed(4.dp)
            .fillMaxWidth()
            .height(bodyMaxH + 32.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(O.surface(0x9E141620))
            .blurGlow(glow, 0.10f, 0.5f, 0.5f, 70.dp)
            .border(1.dp, O.w(0x1AFFFFFF), RoundedCornerShape(28.dp))
            .semantics { contentDescription = "Carte des groupes musculaires, vue de face et de dos" },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Front comes first, so it sits on the left.
            listOf(true, false).forEach { front ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Canvas(Modifier.size(128.dp, bodyMaxH)) {
                        val vb = if (front) {
                            Rect(0f, 95f, 727f, 1375f)        // panneau avant : x 0→727
                        } else {
                            Rect(718f, 95f, 1445f, 1375f)     // panneau arrière : x 718→1445
                        }
                        // Fit the panel into the canvas, keeping its aspect ratio, and centre it
                        val s = min(size.width / (vb.right - vb.left), size.height / (vb.bottom - vb.top))
                        // Subtracting vb.left * s puts the panel's own left edge at the canvas
                        // edge. Without it the back panel, which starts at x 718, would land
                        // off-canvas. At density 1, s = min(128/727, 226/1280) ≈ 0.176, so the
                        // back panel gets ox ≈ -126.
                        val ox = (size.width - (vb.right - vb.left) * s) / 2f - vb.left * s
                        val oy = (size.height - (vb.bottom - vb.top) * s) / 2f - vb.top * s
                        translate(ox, oy) {
                            // The zero pivot scales about the translated origin so ox and oy stay
                            // valid. The default pivot, the canvas centre, would shift the
                            // drawing.
                            scale(s, s, pivot = Offset.Zero) {
                                val plate = if (front) OrbeBodyPaths.front else OrbeBodyPaths.back
                                plate.forEach { (part, path) ->
                                    val c = part.group?.let(colorOf) ?: O.w(0x1CFFFFFF)
                                    drawPath(path, color = c)
                                    // The outline width is in panel units and shrinks with the
                                    // scale, to about 0.44 dp at s ≈ 0.176.
                                    drawPath(path, color = O.scrim(0x73000000), style = Stroke(width = 2.5f))
                                }
                            }
                        }
                    }
                    Text(
                        if (front) "AVANT" else "ARRIÈRE",
                        style = OType.tileLabel.copy(color = O.text3, letterSpacing = 1.2.sp),
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}
