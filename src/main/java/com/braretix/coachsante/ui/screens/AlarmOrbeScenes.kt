/*
 * Paints three full-screen backdrop scenes with Compose Canvas: a night sky, a sunrise, and a
 * wake-up intro. Each scene builds an Sc from the canvas size divided by a fixed design size. It
 * then layers private helpers in painter's order: the sky gradient first, then soft glows, stars,
 * the moon or sun, and the hill ridges last so they cover what sits behind them. Every scene
 * checks isLight once and either paints a pale palette and returns early, or falls through to the
 * dark palette. The coordinate tables at the top are shared between scenes, and a vertical offset
 * places them.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.braretix.coachsante.ui.theme.Design

/**
 * Three ridge rows, each a list of y values. Index i is drawn at x = i × 6.5, so a 61-entry row
 * ends at 60 × 6.5 = 390, where hill closes the shape. The scenes draw row 0 first and row 2 last,
 * so later rows overlap earlier ones.
 */
private val NightHills = listOf(
    floatArrayOf(381.1f, 382.1f, 382.6f, 382.5f, 381.8f, 380.6f, 379.1f, 377.3f, 375.2f, 373.2f, 371.1f, 369.2f, 367.6f, 366.2f, 365.3f, 364.7f, 364.4f, 364.5f, 364.9f, 365.5f, 366.2f, 366.9f, 367.5f, 368.0f, 368.2f, 368.0f, 367.5f, 366.5f, 365.1f, 363.3f, 361.2f, 358.9f, 356.3f, 353.8f, 351.3f, 348.9f, 346.9f, 345.3f, 344.2f, 343.6f, 343.7f, 344.3f, 345.6f, 347.4f, 349.7f, 352.3f, 355.2f, 358.3f, 361.4f, 364.4f, 367.1f, 369.6f, 371.6f, 373.2f, 374.2f, 374.8f, 374.9f, 374.7f, 374.0f, 373.1f, 372.1f),
    floatArrayOf(414.2f, 410.1f, 406.2f, 402.6f, 399.7f, 397.7f, 396.5f, 396.1f, 396.5f, 397.3f, 398.4f, 399.4f, 400.0f, 400.0f, 399.4f, 397.9f, 395.7f, 392.8f, 389.5f, 386.1f, 382.9f, 380.3f, 378.4f, 377.7f, 378.2f, 380.0f, 383.0f, 387.2f, 392.1f, 397.6f, 403.2f, 408.5f, 413.2f, 417.0f, 419.6f, 421.0f, 421.2f, 420.2f, 418.3f, 415.8f, 412.9f, 410.0f, 407.3f, 405.2f, 403.7f, 403.0f, 403.1f, 403.7f, 404.7f, 405.9f, 407.0f, 407.6f, 407.5f, 406.7f, 404.8f, 402.1f, 398.5f, 394.4f, 389.9f, 385.5f, 381.4f),
    floatArrayOf(440.5f, 438.1f, 436.9f, 436.9f, 437.6f, 438.8f, 439.9f, 440.4f, 440.0f, 438.6f, 436.2f, 433.2f, 430.0f, 427.2f, 425.3f, 424.8f, 426.0f, 428.8f, 433.1f, 438.4f, 444.1f, 449.7f, 454.4f, 457.7f, 459.4f, 459.4f, 457.9f, 455.3f, 452.1f, 448.8f, 446.0f, 444.1f, 443.2f, 443.2f, 444.1f, 445.2f, 446.2f, 446.5f, 445.9f, 444.0f, 440.9f, 437.0f, 432.6f, 428.3f, 424.7f, 422.4f, 421.7f, 422.9f, 425.8f, 430.1f, 435.3f, 440.8f, 445.9f, 450.1f, 452.9f, 454.3f, 454.2f, 453.0f, 451.1f, 449.1f, 447.3f),
)
/**
 * Ridge rows shared by the dawn scene and the intro scene. Each caller shifts them down with its
 * own dy, 320 or 380.
 */
private val DawnHills = listOf(
    floatArrayOf(293.8f, 297.3f, 300.2f, 302.5f, 303.9f, 304.5f, 304.3f, 303.4f, 301.8f, 299.9f, 297.6f, 295.2f, 293.0f, 291.0f, 289.5f, 288.4f, 287.9f, 287.9f, 288.3f, 289.2f, 290.2f, 291.4f, 292.4f, 293.1f, 293.4f, 293.1f, 292.2f, 290.6f, 288.4f, 285.6f, 282.4f, 278.8f, 275.2f, 271.7f, 268.5f, 265.8f, 263.8f, 262.6f, 262.2f, 262.8f, 264.1f, 266.3f, 269.0f, 272.2f, 275.7f, 279.2f, 282.5f, 285.4f, 287.9f, 289.8f, 291.1f, 291.7f, 291.7f, 291.2f, 290.4f, 289.4f, 288.3f, 287.4f, 286.9f, 286.7f, 287.1f),
    floatArrayOf(346.8f, 344.4f, 340.7f, 336.3f, 331.6f, 327.3f, 323.8f, 321.2f, 319.9f, 319.7f, 320.4f, 321.5f, 322.7f, 323.6f, 323.6f, 322.6f, 320.5f, 317.2f, 313.1f, 308.6f, 304.2f, 300.4f, 297.8f, 296.7f, 297.4f, 299.9f, 304.2f, 309.8f, 316.2f, 322.9f, 329.3f, 334.8f, 338.9f, 341.5f, 342.3f, 341.6f, 339.7f, 336.8f, 333.7f, 330.7f, 328.2f, 326.7f, 326.2f, 326.7f, 327.9f, 329.5f, 331.1f, 332.2f, 332.4f, 331.3f, 328.8f, 325.0f, 320.1f, 314.5f, 308.7f, 303.2f, 298.8f, 295.7f, 294.5f, 295.1f, 297.6f),
    floatArrayOf(376.1f, 371.0f, 366.9f, 364.2f, 363.1f, 363.3f, 364.4f, 365.6f, 366.3f, 365.9f, 364.2f, 361.3f, 357.7f, 354.0f, 351.1f, 349.7f, 350.4f, 353.3f, 358.3f, 364.9f, 372.0f, 378.8f, 384.3f, 387.8f, 388.9f, 387.6f, 384.5f, 380.1f, 375.4f, 371.1f, 368.0f, 366.3f, 366.0f, 366.7f, 367.8f, 368.7f, 368.6f, 367.2f, 364.4f, 360.5f, 356.1f, 352.0f, 349.0f, 347.9f, 349.0f, 352.5f, 358.0f, 364.8f, 372.0f, 378.5f, 383.6f, 386.6f, 387.2f, 385.7f, 382.6f, 378.6f, 374.6f, 371.4f, 369.3f, 368.6f, 369.0f),
)
/**
 * Star table read by stars in groups of four floats: x, y, radius, alpha.
 */
private val NightStars = floatArrayOf(126.3f,84.5f,1.1f,.19f,209f,204.8f,.5f,.45f,14.6f,242.8f,.5f,.2f,380.7f,26.1f,1.3f,.32f,56.3f,66f,.7f,.64f,70.5f,325.7f,1.1f,.37f,213.6f,35.2f,.5f,.27f,265.4f,239.5f,.7f,.5f,176.7f,97.9f,1.3f,.57f,45.2f,301.7f,1f,.58f,15.3f,374.2f,1.2f,.49f,341.4f,175.7f,1.2f,.51f,326.2f,255.5f,1.3f,.62f,65.5f,65.6f,.5f,.61f,50.4f,138.7f,.8f,.67f,31.4f,251.5f,1f,.68f,68.7f,129.9f,.7f,.44f,239.5f,83.2f,.7f,.36f,142f,68.8f,1.3f,.75f,24.3f,37.7f,.6f,.25f,132.6f,29.4f,.4f,.24f,39.6f,203.6f,.4f,.67f,211.8f,15.1f,1f,.74f,336.7f,389.9f,.7f,.37f,365.1f,332.3f,1f,.42f,88.4f,189.9f,.8f,.27f,10.9f,156.5f,.7f,.57f,373f,250.4f,1.4f,.64f,372.5f,204.2f,.6f,.29f,76.7f,114.4f,1.1f,.59f,327.8f,138.5f,1.1f,.53f,33.1f,369.9f,1.4f,.42f,292.6f,267.7f,.6f,.52f,49.5f,84.6f,1.4f,.53f,378.6f,363.8f,1f,.51f,98.2f,164.1f,.7f,.5f,101.2f,234.6f,.5f,.6f,282.8f,311.6f,.8f,.46f,96.9f,155.1f,1.2f,.45f,304.2f,10.5f,.9f,.26f,47.4f,247.6f,.5f,.29f,28.5f,324.9f,1.3f,.49f,344.3f,301.8f,.6f,.52f,34.9f,32.2f,1.2f,.41f,177f,19.9f,1f,.51f,255.2f,132.7f,.6f,.44f)
/**
 * Same four-float layout, used only by the dark sunrise scene.
 */
private val RingStars = floatArrayOf(92.8f,141.5f,.8f,.5f,244f,17f,.5f,.62f,101.1f,60.9f,1.3f,.44f,326.2f,123.9f,1f,.28f,261.9f,16.6f,1.1f,.5f,117.5f,8.1f,1.2f,.44f,342.8f,25.3f,.6f,.31f,376.5f,113.4f,1f,.35f,197.8f,70.3f,.8f,.40f,278.4f,54.9f,1.2f,.49f,34.5f,38.2f,.8f,.38f,20.6f,98.9f,1.1f,.32f,356.4f,72.4f,.9f,.45f,62.4f,190.2f,.7f,.22f,312.7f,196.5f,.8f,.20f)
/**
 * Same four-float layout, used only by the dark intro scene.
 */
private val IntroStars = floatArrayOf(242.9f,281.9f,1.1f,.4f,288.6f,350.5f,.5f,.3f,367.9f,246.6f,1.1f,.2f,182.9f,93.7f,.9f,.38f,5.1f,82.4f,.7f,.52f,298.6f,60.6f,1.1f,.3f,240.8f,48.1f,.5f,.5f,81.7f,81.9f,1.2f,.5f,52.8f,235.4f,.9f,.32f,348.6f,113.5f,.8f,.32f,56.8f,24.8f,.7f,.39f,319.2f,182.7f,.7f,.34f,274.8f,21.7f,1.2f,.26f,142.8f,219.8f,.5f,.27f,35.6f,129.5f,.9f,.52f,123.6f,67.4f,.6f,.31f,384.8f,202.7f,.8f,.24f,110.6f,160.3f,1f,.36f,212.4f,150.6f,.7f,.42f,20.4f,318.2f,.6f,.20f)

/**
 * Color(Long) reads the value as packed 0xAARRGGBB, so each literal carries its own alpha byte.
 */
private fun hex(v: Long) = Color(v)
/**
 * This is a getter, not a stored value, so every use re-reads Design.light during the current draw
 * pass.
 */
private val isLight: Boolean get() = Design.light

/**
 * Draws a soft elliptical glow filling the box (left, top, w, h), grown by blur on every side. It
 * paints a circle of radius rx under a vertical squash of ry / rx, which turns the circle into an
 * ellipse with half-axes rx and ry. That ellipse is rotated by angle about the box centre.
 */
private fun DrawScope.glow(s: Sc, left: Float, top: Float, w: Float, h: Float, blur: Float, color: Color, alpha: Float, angle: Float = 0f) {
    val center = s.o(left + w / 2f, top + h / 2f)
    val baseX = w / 2f; val baseY = h / 2f
    val rx = s.x(baseX + blur); val ry = s.y(baseY + blur)
    // Sets where the solid core ends in the gradient, capped at 0.6. For w = 300, h = 60, blur =
    // 32: half of the smaller side is 30, and 30 − 32 clamps to 0, so inner = 0 and the glow fades
    // from the centre. For 170 × 170 with blur 50: (85 − 50) / (85 + 50) ≈ 0.26.
    val inner = ((minOf(w, h) / 2f - blur).coerceAtLeast(0f) / (minOf(w, h) / 2f + blur)).coerceIn(0f, 0.6f)
    val drawContext = drawContext
    val previousSize = drawContext.size
    val canvas = drawContext.canvas
    // Save before touching the transform, so the rotate and scale only affect this one circle.
    canvas.save()
    try {
        drawContext.transform.rotate(angle, center)
        // Applied after the rotation, so the squash follows the rotated axes. This keeps a tilted
        // glow elliptical along its tilt.
        drawContext.transform.scale(1f, ry / rx, center)
        drawCircle(
            brush = Brush.radialGradient(
                0f to color.copy(alpha = alpha),
                inner to color.copy(alpha = alpha * 0.9f),
                ((inner + 1f) / 2f) to color.copy(alpha = alpha * 0.4f),
                1f to Color.Transparent,
                center = center,
                radius = rx,
            ),
            radius = rx,
            center = center,
        )
    } finally {
        // Runs in finally, so later draw calls get the unrotated, unscaled canvas even if drawing
        // throws. The draw size is put back alongside it.
        canvas.restore()
        drawContext.size = previousSize
    }
}

private fun DrawScope.stars(s: Sc, list: FloatArray) {
    // Each star is 4 floats: x, y, radius, alpha
    for (i in 0 until list.size - 3 step 4) {
        // The light theme uses a tinted colour at 35% of the table alpha instead of white. For
        // example, a table alpha of 0.6 becomes 0.21.
        val color = if (isLight) hex(0xFF8A86D8).copy(alpha = list[i + 3] * 0.35f) else Color.White.copy(alpha = list[i + 3])
        // The radius is floored at 0.6 px, so small stars stay visible when the canvas is small.
        drawCircle(color, radius = s.x(list[i + 2]).coerceAtLeast(0.6f), center = s.o(list[i], list[i + 1]))
    }
}

/**
 * Fills one ridge as a closed polygon. It goes up from the bottom-left corner, along each sample,
 * and down the right edge at x = 390, with everything shifted down by dy.
 */
private fun DrawScope.hill(s: Sc, ys: FloatArray, dy: Float, bottom: Float, colors: List<Pair<Float, Color>>, alpha: Float = 1f) {
    val path = Path().apply {
        moveTo(0f, s.y(bottom + dy))
        ys.forEachIndexed { i, y -> lineTo(s.x(i * 6.5f), s.y(y + dy)) }
        lineTo(s.x(390f), s.y(bottom + dy)); close()
    }
    // The gradient runs from the ridge's highest point (its smallest y) to its base. For
    // DawnHills[0] with dy 320, the smallest y is about 262.2, so the gradient spans 582.2 to 780.
    // An empty row falls back to 0 for its top.
    drawPath(path, Brush.verticalGradient(*colors.toTypedArray(), startY = s.y((ys.minOrNull() ?: 0f) + dy), endY = s.y(bottom + dy)), alpha = alpha)
}

/**
 * Fills from the top of the canvas down to design height h across the full width. Each stop pairs
 * a fraction of that height with a colour.
 */
private fun DrawScope.sky(s: Sc, h: Float, vararg stops: Pair<Float, Color>) {
    drawRect(Brush.verticalGradient(*stops, startY = 0f, endY = s.y(h)), size = Size(size.width, s.y(h)))
}

/**
 * Night scene in a 390 × 560 design space. The moon sits top right and three ridges rise from the
 * lower part of the canvas.
 */
@Composable
fun NightTrackingScene(modifier: Modifier = Modifier) = Canvas(modifier) {
    // x and y get separate ratios, so a canvas whose aspect differs from 390:560 stretches the
    // scene rather than cropping it.
    val s = Sc(size.width / 390f, size.height / 560f)
    // The pale palette draws one glow fewer than the dark one and returns before the dark drawing
    // runs.
    if (isLight) {
        sky(s, 560f, 0f to hex(0xFFF3F4FF), 0.30f to hex(0xFFECEDFC), 0.55f to hex(0xFFE3E2F9), 0.68f to hex(0xFFE6DFF6), 0.85f to hex(0xFFEFEDF9), 1f to hex(0xFFF1F0FA))
        glow(s, -80f, 92f, 300f, 60f, 32f, hex(0xFF4FD8A0), 0.08f, -16f); glow(s, 180f, 92f, 300f, 60f, 32f, hex(0xFFB8C0FF), 0.30f, -16f); glow(s, 110f, 110f, 170f, 170f, 50f, hex(0xFFB8C0FF), 0.45f); stars(s, NightStars)
        // The halo, the disc, then a slightly smaller disc offset up and to the right. The last
        // disc covers most of the first and leaves a crescent.
        val moon = s.o(322f, 78f); drawCircle(Brush.radialGradient(listOf(hex(0xFFB8C0FF).copy(alpha = 0.45f), Color.Transparent), center = moon, radius = s.x(36f)), radius = s.x(36f), center = moon); drawCircle(hex(0xFFC9C3F2), s.x(12f), moon); drawCircle(hex(0xFFECEDFC).copy(alpha = 0.96f), s.x(10.5f), s.o(328f, 74f))
        hill(s, NightHills[0], 40f, 520f, listOf(0f to hex(0xFFDCDCF4), 1f to hex(0xFFE8E7F8))); hill(s, NightHills[1], 40f, 520f, listOf(0f to hex(0xFFE5E5F7), 1f to hex(0xFFEFEEFA))); hill(s, NightHills[2], 40f, 520f, listOf(0f to hex(0xFFEEEDF9), 0.70f to hex(0xFFF1F0FA), 1f to hex(0xFFF1F0FA)))
        return@Canvas
    }
    sky(s, 560f, 0f to hex(0xFF020310), 0.26f to hex(0xFF04051A), 0.50f to hex(0xFF0B1040), 0.62f to hex(0xFF161A4E), 0.68f to hex(0xFF221E52), 0.82f to hex(0xFF0C0C22), 1f to hex(0xFF04040F))
    // The fourth glow, low and wide, exists only in the dark palette and lights the area behind
    // the ridges.
    glow(s, -80f, 92f, 300f, 60f, 32f, hex(0xFF4FD8A0), 0.10f, -16f); glow(s, 180f, 92f, 300f, 60f, 32f, hex(0xFFB9A6FF), 0.11f, -16f); glow(s, 110f, 110f, 170f, 170f, 50f, hex(0xFF7C8CFF), 0.22f); glow(s, -40f, 420f, 470f, 80f, 40f, hex(0xFF4E3A9C), 0.25f); stars(s, NightStars)
    val moon = s.o(322f, 78f); drawCircle(Brush.radialGradient(listOf(hex(0xFFE8E2FF).copy(alpha = 0.35f), Color.Transparent), center = moon, radius = s.x(36f)), radius = s.x(36f), center = moon); drawCircle(hex(0xFFDCD5FA), s.x(12f), moon); drawCircle(hex(0xFF0A0E36).copy(alpha = 0.94f), s.x(10.5f), s.o(328f, 74f))
    // The ridges go last and in row order, so the nearest, darkest ridge covers the others and the
    // lower glow.
    hill(s, NightHills[0], 40f, 520f, listOf(0f to hex(0xFF1D1C46), 1f to hex(0xFF0E0E28))); hill(s, NightHills[1], 40f, 520f, listOf(0f to hex(0xFF11112C), 1f to hex(0xFF08081A))); hill(s, NightHills[2], 40f, 520f, listOf(0f to hex(0xFF080814), 0.70f to hex(0xFF04040F), 1f to hex(0xFF04040F)))
}

/**
 * Sunrise scene in a 390 × 844 design space, with the sun centred horizontally near y = 622.
 */
@Composable
fun RingingDawnScene(modifier: Modifier = Modifier) = Canvas(modifier) {
    // The same 390 width as the night scene but a taller 844 height, since this scene fills a full
    // screen.
    val s = Sc(size.width / 390f, size.height / 844f)
    if (isLight) {
        sky(s, 844f, 0f to hex(0xFFFBFAFF), 0.18f to hex(0xFFF3F1FD), 0.40f to hex(0xFFEAE4F8), 0.58f to hex(0xFFF3DDEB), 0.68f to hex(0xFFFFDCCF), 0.74f to hex(0xFFFFE6D2), 0.82f to hex(0xFFF3ECF6), 1f to hex(0xFFF6F5FA))
        glow(s, 20f, 520f, 350f, 200f, 60f, hex(0xFFFFD0B0), 0.55f); glow(s, -70f, 560f, 530f, 80f, 40f, hex(0xFFFFC2A6), 0.35f); glow(s, -60f, 110f, 260f, 160f, 55f, hex(0xFFB8C0FF), 0.45f)
        // The outer radial halo reaches 120 units. Over it sits a 44-unit disc whose vertical
        // gradient spans y 582 to 670, close to the disc's own top and bottom.
        val sun = s.o(195f, 622f); drawCircle(Brush.radialGradient(0f to hex(0xFFFFD6B0).copy(alpha = 0.9f), 0.45f to hex(0xFFFFC09A).copy(alpha = 0.35f), 1f to Color.Transparent, center = sun, radius = s.x(120f)), radius = s.x(120f), center = sun); drawCircle(Brush.verticalGradient(listOf(hex(0xFFFFE3C2), hex(0xFFFFB58A)), startY = s.y(582f), endY = s.y(670f)), radius = s.x(44f), center = s.o(195f, 626f))
        hill(s, DawnHills[0], 320f, 460f, listOf(0f to hex(0xFFE7D9EE), 1f to hex(0xFFEEE6F4)), 0.95f); hill(s, DawnHills[1], 320f, 460f, listOf(0f to hex(0xFFEFE7F4), 1f to hex(0xFFF3EFF8))); hill(s, DawnHills[2], 320f, 524f, listOf(0f to hex(0xFFF4F1F9), 0.60f to hex(0xFFF6F5FA), 1f to hex(0xFFF6F5FA)))
        return@Canvas
    }
    sky(s, 844f, 0f to hex(0xFF1A1E4A), 0.14f to hex(0xFF2A2C62), 0.26f to hex(0xFF3B3A78), 0.44f to hex(0xFF6A5A9A), 0.61f to hex(0xFFC98BB0), 0.70f to hex(0xFFF2A3A0), 0.73f to hex(0xFFF7B98E), 0.80f to hex(0xFF6A4A72), 0.90f to hex(0xFF1E1828), 1f to hex(0xFF0B0C11))
    glow(s, 20f, 520f, 350f, 200f, 60f, hex(0xFFFFB38A), 0.55f); glow(s, -70f, 560f, 530f, 80f, 40f, hex(0xFFFF9A7A), 0.40f); glow(s, -60f, 110f, 260f, 160f, 55f, hex(0xFF8E7FD0), 0.30f); stars(s, RingStars)
    // Each ray is a triangle from the sun's centre (195, 620) to two points: r[0], r[1] and r[2],
    // r[3]. The triangle fades to transparent at the higher of those two y values, and r[4] is its
    // overall alpha. The first ray fades from 620 up to 330 at alpha 0.6. The rays are drawn
    // before the sun so the disc covers their meeting point.
    for (r in listOf(floatArrayOf(150f, 330f, 172f, 330f, 0.6f), floatArrayOf(232f, 320f, 250f, 326f, 0.5f), floatArrayOf(96f, 380f, 112f, 372f, 0.4f), floatArrayOf(300f, 384f, 312f, 394f, 0.4f))) { val ray = Path().apply { moveTo(s.x(195f), s.y(620f)); lineTo(s.x(r[0]), s.y(r[1])); lineTo(s.x(r[2]), s.y(r[3])); close() }; drawPath(ray, Brush.verticalGradient(listOf(hex(0xFFFFD9A8).copy(alpha = 0.35f), Color.Transparent), startY = s.y(620f), endY = s.y(minOf(r[1], r[3]))), r[4]) }
    val sun = s.o(195f, 622f); drawCircle(Brush.radialGradient(0f to hex(0xFFFFE2B0).copy(alpha = 0.85f), 0.45f to hex(0xFFFFB27A).copy(alpha = 0.35f), 1f to Color.Transparent, center = sun, radius = s.x(120f)), radius = s.x(120f), center = sun); drawCircle(Brush.verticalGradient(listOf(hex(0xFFFFF1D2), hex(0xFFFFB27A)), startY = s.y(582f), endY = s.y(670f)), radius = s.x(44f), center = s.o(195f, 626f))
    // The nearest ridge uses dy 320 but a base of 524 rather than 460. Its fill therefore reaches
    // 844, the full design height, and closes off the bottom edge.
    hill(s, DawnHills[0], 320f, 460f, listOf(0f to hex(0xFF8A5A82), 1f to hex(0xFF3E2A4E)), 0.92f); hill(s, DawnHills[1], 320f, 460f, listOf(0f to hex(0xFF46304E), 1f to hex(0xFF1D1628))); hill(s, DawnHills[2], 320f, 524f, listOf(0f to hex(0xFF17131E), 0.60f to hex(0xFF0B0C11), 1f to hex(0xFF0B0C11)))
}

/**
 * Intro scene in the 390 × 844 space, with faint concentric rings around the canvas centre and the
 * dawn ridges pushed lower.
 */
@Composable
fun WakeIntroScene(modifier: Modifier = Modifier) = Canvas(modifier) {
    val s = Sc(size.width / 390f, size.height / 844f)
    if (isLight) {
        sky(s, 844f, 0f to hex(0xFFFBFAFF), 0.30f to hex(0xFFF1EEFC), 0.55f to hex(0xFFEAE3F7), 0.72f to hex(0xFFF5DEEA), 0.80f to hex(0xFFFFE2D4), 0.88f to hex(0xFFF3EEF7), 1f to hex(0xFFF6F5FA))
        glow(s, 75f, 300f, 240f, 240f, 60f, hex(0xFFB8C0FF), 0.45f); glow(s, 115f, 360f, 160f, 120f, 46f, hex(0xFFFFD0B0), 0.35f); glow(s, -60f, 610f, 510f, 90f, 44f, hex(0xFFFFC2A6), 0.30f)
        // The ring centre comes from the real canvas size, not design coordinates. The radii still
        // go through s.x.
        val c = Offset(size.width / 2f, size.height / 2f)
        // Three rings, each fainter as it gets larger. The stroke width equals density in pixels,
        // which is one dp on any screen.
        for ((radius, alpha) in listOf(128f to 0.16f, 172f to 0.10f, 222f to 0.06f)) drawCircle(hex(0xFF8A86D8).copy(alpha = alpha), s.x(radius), c, style = Stroke(width = density))
        hill(s, DawnHills[0], 380f, 464f, listOf(0f to hex(0xFFE7D9EE), 1f to hex(0xFFEEE6F4)), 0.95f); hill(s, DawnHills[1], 380f, 464f, listOf(0f to hex(0xFFEFE7F4), 1f to hex(0xFFF3EFF8))); hill(s, DawnHills[2], 380f, 464f, listOf(0f to hex(0xFFF4F1F9), 0.60f to hex(0xFFF6F5FA), 1f to hex(0xFFF6F5FA)))
        return@Canvas
    }
    // The dark sky keeps the warm bands lower than in the sunrise scene, between about 0.75 and
    // 0.79 of the height.
    sky(s, 844f, 0f to hex(0xFF0E1030), 0.22f to hex(0xFF1A1E4A), 0.42f to hex(0xFF2C2D64), 0.55f to hex(0xFF3B3A78), 0.66f to hex(0xFF6A5A9A), 0.75f to hex(0xFFC98BB0), 0.79f to hex(0xFFF2A3A0), 0.85f to hex(0xFF5A3E62), 0.93f to hex(0xFF1B1626), 1f to hex(0xFF0B0C11))
    glow(s, 75f, 300f, 240f, 240f, 60f, hex(0xFFC9B6FF), 0.30f); glow(s, 115f, 360f, 160f, 120f, 46f, hex(0xFFFFB38A), 0.28f); glow(s, -60f, 610f, 510f, 90f, 44f, hex(0xFFFF9A7A), 0.35f); stars(s, IntroStars)
    val c = Offset(size.width / 2f, size.height / 2f)
    for ((radius, alpha) in listOf(128f to 0.10f, 172f to 0.06f, 222f to 0.035f)) drawCircle(hex(0xFFFFD9C4).copy(alpha = alpha), s.x(radius), c, style = Stroke(width = density))
    hill(s, DawnHills[0], 380f, 464f, listOf(0f to hex(0xFF7A5278), 1f to hex(0xFF3A2A4C)), 0.90f); hill(s, DawnHills[1], 380f, 464f, listOf(0f to hex(0xFF3E2C4A), 1f to hex(0xFF1B1626))); hill(s, DawnHills[2], 380f, 464f, listOf(0f to hex(0xFF16131D), 0.60f to hex(0xFF0B0C11), 1f to hex(0xFF0B0C11)))
}
