package com.braretix.coachsante.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.theme.CoachColors
import kotlin.math.max
import kotlin.math.min

@Composable
fun OrbeReplyBubble(
    thinking: Boolean,
    preview: String,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OrbeReplyBubbleOrbe(
        thinking = thinking,
        preview = preview,
        onOpen = onOpen,
        onClose = onClose,
        modifier = modifier,
    )
}

/**
 * Conteneur d'arrière-plan « atmosphère » : fond de marque derrière les écrans.
 */
@Composable
fun AtmosphereBackground(
    tint: Color,
    modifier: Modifier = Modifier,
    scene: Atmosphere? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxSize().background(CoachColors.background), contentAlignment = Alignment.TopStart) {
        // Horizon en fondu enchaîné lorsque la scène change.
        Crossfade(scene, label = "horizon") { }
        content()
    }
}

/** Couleur neutre des parties sans groupe musculaire. */
private val BodyBase: Color get() = OrbeColors.adaptWhiteSoft(Color.White.copy(alpha = 0.10f))

/** Trace chaque partie musculaire, coloriée par [colorOf] (couleur neutre si sans groupe), avec un
 *  contour. [front] choisit la face ; [area] est le rect artwork à cadrer (null = plein corps). */
private fun DrawScope.drawMuscleArt(front: Boolean, area: Rect?, colorOf: (MuscleGroup?) -> Color) {
    val a = area ?: Rect(if (front) 0f else 718f, 95f, (if (front) 0f else 718f) + 727f, 1375f)
    val aw = a.right - a.left; val ah = a.bottom - a.top
    // A single scale keeps proportions, so the area fits in full with empty bands on the looser
    // axis.
    val s = min(size.width / aw, size.height / ah)
    // These offsets centre the scaled area and shift its left and top edges onto that margin.
    val ox = (size.width - aw * s) / 2f - a.left * s
    val oy = (size.height - ah * s) / 2f - a.top * s
    withTransform({
        translate(ox, oy)
        scale(s, s, Offset.Zero)
    }) {
        MuscleArtPaths.of(front).forEach { (part, path) ->
            drawPath(path, if (part.group == null) BodyBase else colorOf(part.group))
            // Stroke width is divided by the scale so the outline stays 1.2 px on screen whatever
            // the zoom; at s = 0.05 it is 24 artwork units.
            drawPath(path, BodyOutline, style = Stroke(width = 1.2f / s))
        }
    }
}
private val BodyOutline: Color = Color.Black.copy(alpha = 0.45f)

/** Face musculaire d'un groupe (Arrière / Triceps / Fessiers / Ischios / Mollets → dos).  */
fun MuscleGroup.front(): Boolean = this !in setOf(
    MuscleGroup.BACK, MuscleGroup.TRAPS, MuscleGroup.LOWER_BACK, MuscleGroup.TRICEPS,
    MuscleGroup.GLUTES, MuscleGroup.HAMSTRINGS, MuscleGroup.CALVES,
)

/** Vignette musculaire d'un groupe : partie coloriée à [color], autres en fantôme.
 *  Cadrée sur la partie (côté droit écarté s'il y a un autre côté), sur la face du groupe. */
@Composable
fun MuscleThumb(group: MuscleGroup, color: Color, modifier: Modifier = Modifier) {
    val front = group.front()
    val area = remember(group) {
        val parts = MuscleArtPaths.of(front).filter { it.first.group == group }
        // Right-side parts are dropped so the frame centres on one side only; if the group has
        // only 'R' parts, all of them are kept.
        val main = parts.filter { it.first.side != 'R' }.ifEmpty { parts }
        // With no part for the group this yields null, and the thumbnail then shows the whole body
        // of that face.
        main.map { it.second.getBounds() }.reduceOrNull { acc, b ->
            Rect(minOf(acc.left, b.left), minOf(acc.top, b.top), maxOf(acc.right, b.right), maxOf(acc.bottom, b.bottom))
        }?.let {
            // The margin is 12% of the larger side on every edge. For example, bounds of 100 × 200
            // get 24 units all round.
            val pad = max(it.right - it.left, it.bottom - it.top) * 0.12f
            Rect(it.left - pad, it.top - pad, it.right + pad, it.bottom + pad)
        }
    }
    // Clipping is needed because a cropped area still draws every part, and the parts outside the
    // frame would spill past the 44 dp box.
    Canvas(modifier.size(44.dp).clipToBounds().semantics { contentDescription = group.label }) {
        drawMuscleArt(front, area) { g -> if (g == group) color else OrbeColors.adaptWhiteSoft(Color.White.copy(alpha = 0.07f)) }
    }
}
