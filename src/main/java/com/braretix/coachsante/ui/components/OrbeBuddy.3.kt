package com.braretix.coachsante.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.braretix.coachsante.ai.Persona
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Greenish tint blended into the palette for sick moods
private val SickTint = Color(0xFFB4D3A2)

// ─── Motion / render ────────────────────────────────────────────────────────

private fun DrawScope.drawBuddy(
    mood: BuddyMood,
    c: Float,
    k: Float,
    flow: Float,
    persona: Persona,
    ring: Boolean,
    poke: PokeFrame?,
    accessory: Boolean,
) {
    val pal = buddyPalette(persona)
    val e0 = pal.effort0
    val e1 = pal.effort1
    val rc0 = pal.recup0
    val rc1 = pal.recup1
    val sl0 = pal.sleep0
    val sl1 = pal.sleep1

    // Vertical drift of the body, keyed by the mood's position in BuddyMood
    val drop = when (mood.ordinal) {
        4, 16 -> wave(c) * 2f + 1f
        10, 13 -> wave(c) * 1f + 1f
        11 -> nodClose(c) * 4f
        12 -> -yawnAmt(c) * 2.5f + wave(c) * 0.8f
        15 -> wave(c) * 1f + 1.5f
        6 -> wave(c, 12f) * 1.2f
        5 -> -hop(c) * 7f
        1, 0 -> 1.5f * wave(c)
        // This mood only jitters inside the 0.4..0.52 slice of the cycle and is still otherwise.
        14 -> if (c in 0.4f..0.52f) wave(c, 40f) * 0.8f else 0f
        else -> 0f
    }

    // Playful bounce widens the body briefly as it lands.
    val squash = if (mood == BuddyMood.PLAYFUL && c < 0.625f) {
        val land = 1f - hop(c)
        (if (land > 0.85f) (land - 0.85f) * 0.5f else 0f) + 1f
    } else 1f

    val ringColors = when (mood) {
        BuddyMood.SLEEP, BuddyMood.TIRED, BuddyMood.DROWSY,
        BuddyMood.NODDING, BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING ->
            flowing(mood, flow, 44f, 148f, 0f to sl1, 1f to sl0)
        BuddyMood.SICK_SLEEP ->
            flowing(mood, flow, 44f, 148f,
                0f to lerpColor(sl1, SickTint, 0.5f),
                1f to lerpColor(sl0, SickTint, 0.5f))
        BuddyMood.SICK_TIRED, BuddyMood.SICK ->
            flowing(mood, flow, 44f, 148f,
                0f to lerpColor(pal.base[0], SickTint, 0.55f),
                0.28f to lerpColor(pal.base[1], SickTint, 0.55f),
                0.65f to lerpColor(pal.base[2], SickTint, 0.55f),
                1f to lerpColor(pal.base[3], SickTint, 0.55f))
        BuddyMood.EFFORT -> {
            val t = (wave(c, 1f) + 1f) / 2f
            flowing(mood, flow, 44f, 148f,
                0f to lerpColor(e1, pal.hot1, t),
                1f to lerpColor(e0, pal.hot0, t))
        }
        BuddyMood.RECOVERY -> {
            // For c in 0..1 the band runs from -0.15 to 1.15, so the highlight enters and leaves
            // beyond the gradient ends. At c = 0.5 it sits at 0.5. The stops are clamped into
            // 0..1.
            val band = (1.3f * c % 1.3f) - 0.15f
            Brush.verticalGradient(
                0f to rc1,
                (band - 0.2f).coerceIn(0f, 1f) to rc0,
                band.coerceIn(0f, 1f) to pal.band,
                (band + 0.2f).coerceIn(0f, 1f) to rc0,
                1f to rc1,
                startY = 44f, endY = 148f,
            )
        }
        else -> flowing(mood, flow, 44f, 148f,
            0f to pal.base[0],
            0.28f to pal.base[1],
            0.65f to pal.base[2],
            1f to pal.base[3],
        )
    }

    val sun = when (mood) {
        BuddyMood.SLEEP, BuddyMood.TIRED, BuddyMood.DROWSY,
        BuddyMood.NODDING, BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING ->
            flowing(mood, flow, 140f, 151f, 0f to sl1, 1f to sl0)
        BuddyMood.SICK_SLEEP, BuddyMood.SICK_TIRED, BuddyMood.SICK ->
            flowing(mood, flow, 131f, 151f,
                0f to lerpColor(pal.base[0], SickTint, 0.6f),
                1f to lerpColor(pal.base[1], SickTint, 0.6f))
        BuddyMood.EFFORT -> {
            val t = (wave(c, 1f) + 1f) / 2f
            flowing(mood, flow, 131f, 151f, 0f to e1, 1f to lerpColor(e0, pal.hot0, t))
        }
        BuddyMood.RECOVERY -> flowing(mood, flow, 131f, 151f, 0f to rc1, 1f to rc0)
        else -> flowing(mood, flow, 131f, 151f, 0f to pal.base[0], 1f to pal.base[1])
    }

    val ringIntensity = when (mood) {
        BuddyMood.SICK_SLEEP, BuddyMood.SICK_TIRED, BuddyMood.SICK -> 0.85f
        BuddyMood.TIRED -> 0.75f
        else -> 1f
    }
    val glow = when (mood) {
        BuddyMood.SICK_SLEEP, BuddyMood.SICK_TIRED, BuddyMood.SICK -> 0.06f
        BuddyMood.EFFORT, BuddyMood.PLAYFUL, BuddyMood.HAPPY -> 0.22f
        BuddyMood.EXCITED -> 0.30f
        BuddyMood.TIRED -> 0f
        else -> 0.16f
    }

    // Poke reaction, applied inside the body transform so the face and ring
    // react together with the tapped orbe.
    val pt = poke?.t ?: 1f
    val wob = if (poke != null) sin(3.5f * pt * PI).toFloat() * (1f - pt) else 0f
    val hit = if (poke != null) (1f - pt) * (1f - pt) else 0f
    val pPx = poke?.poke?.x ?: 0f
    val pPy = poke?.poke?.y ?: 0f
    val pKind = poke?.poke?.kind
    // A giggle squirms and wiggles; a surprise jolts upward.
    val giggle = pKind == PokeKind.GIGGLE
    val surprise = pKind == PokeKind.SURPRISED
    val pTilt = if (giggle) {
        sin(8f * pt * PI).toFloat() * 6f * (1f - pt)
    } else -pPx * 16f * wob
    val pHshift = -pPx * 7f * wob
    val pPunch = when {
        // The sine spans only the first third of pt and then stays at sin(PI). The jolt peaks at
        // -11 when pt is 1/6.
        surprise -> sin((3f * pt).coerceAtMost(1f) * PI).toFloat() * -11f
        giggle -> -abs(sin(pt * 4f * PI).toFloat()) * 6f * (1f - pt)
        else -> 0f
    }
    // Only pokes with y below -0.4 add the sinking and flattening. Both fade as (1 - pt)².
    val pSink = pPunch + (if (pPy < -0.4f) hit * 6f else 0f)
    val pSquash = if (pPy < -0.4f) 0.16f * hit else 0f

    // Mood motion and poke reaction move, tilt and squash the whole body.
    withTransform({
        translate(left = pHshift, top = drop + pSink)
        rotate(pTilt, pivot = Offset(100f, 120f))
        // Width grows by the landing squash plus part of the poke squash while height shrinks by
        // the full amounts. A squash of 1.075 gives 1.075 wide by 0.925 tall. The pivot sits on
        // the base line, so the bottom stays put.
        scale(scaleX = squash - 1f + 1f + pSquash * 0.6f, scaleY = (2f - squash) - pSquash,
            pivot = Offset(100f, 151f))
    }) {
        val ringRect = Offset(48f, 44f)
        val ringSize = Size(104f, 104f)
        // A zero glow, as for TIRED, skips both halo strokes.
        if (ring && glow > 0f) {
            // The arc starts at 129.6° and sweeps 280.8°, ending at 50.4°. That leaves a 79.2° gap
            // centred on the bottom (90°), where the face sits. The wide, faint glow strokes go
            // down first so the solid ring draws over them.
            drawArc(ringColors, 129.6f, 280.8f, false, topLeft = ringRect, size = ringSize,
                alpha = glow * 0.5f, style = Stroke(width = 34f, cap = StrokeCap.Round))
            drawArc(ringColors, 129.6f, 280.8f, false, topLeft = ringRect, size = ringSize,
                alpha = glow, style = Stroke(width = 25f, cap = StrokeCap.Round))
        }
        if (ring) {
            drawArc(ringColors, 129.6f, 280.8f, false, topLeft = ringRect, size = ringSize,
                alpha = ringIntensity, style = Stroke(width = 17f, cap = StrokeCap.Round))
        }

        // Face (semi-disc)
        val (sx, sy) = when (mood) {
            BuddyMood.SLEEP, BuddyMood.SICK_SLEEP -> (11f + wave(c) * 1.2f) to (6f + wave(c) * 1.2f)
            BuddyMood.EXCITED -> 21f to 21f
            BuddyMood.HAPPY -> 20f to 20f
            BuddyMood.PLAYFUL -> 19f to 19f
            BuddyMood.TIRED, BuddyMood.DROWSY, BuddyMood.NODDING, BuddyMood.YAWNING,
            BuddyMood.SLEEPY_THINKING, BuddyMood.SICK_TIRED,
            BuddyMood.SICK -> 14f to 11f
            else -> 17f to 17f
        }
        // Upper half of an ellipse whose flat edge lies on the base line at y = 151.
        drawArc(sun, 180f, 180f, true, topLeft = Offset(100f - sx, 151f - sy), size = Size(sx * 2, sy * 2),
            alpha = if (mood == BuddyMood.TIRED) 0.7f else 1f)

        // Excited sparks
        if (mood == BuddyMood.EXCITED) {
            val spark = Color(0xFFFFC94A).copy(alpha = 0.6f + abs(wave(c, 4f)) * 0.4f)
            drawLine(spark, Offset(100f, 124f), Offset(100f, 119f), strokeWidth = 3f, cap = StrokeCap.Round)
            drawLine(spark, Offset(86f, 128f), Offset(83f, 124f), strokeWidth = 3f, cap = StrokeCap.Round)
            drawLine(spark, Offset(114f, 128f), Offset(117f, 124f), strokeWidth = 3f, cap = StrokeCap.Round)
        }

        // Base line under the face
        val lineColor = when (mood) {
            BuddyMood.EFFORT -> e1.copy(alpha = 0.7f)
            BuddyMood.RECOVERY -> rc1.copy(alpha = 0.6f)
            else -> pal.base[2]
        }
        drawLine(lineColor, Offset(73f, 151f), Offset(127f, 151f), strokeWidth = 5f, cap = StrokeCap.Round)

        // Poke eyes give way to the mood's eyes once the poke passes 0.88.
        if (poke != null && poke.t < 0.88f) {
            drawPokeEyes(poke, c, sl1)
        } else {
            drawEyes(mood, c, sl1, calm = persona == Persona.ZEN)
        }

        // Without the ring, the accessory is drawn compact.
        if (accessory) drawAccessory(persona, mood, c, pal, compact = !ring)
    }
}
