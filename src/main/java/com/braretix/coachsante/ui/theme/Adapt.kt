package com.braretix.coachsante.ui.theme

import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Contrast-adaptive color helpers for the light theme.
 *
 * Where [Design.light] is false every helper returns its input unchanged.
 */
object Adapt {

    private val inkTextColor = Color(0xFF15161E)    // light-theme text ink
    private val inkLine = Color(0xFF141432)         // light-theme line ink
    private const val ACCENT_MIN = 3.4              // minimum contrast vs white for accents
    private const val TEXT_MIN = 4.5                // minimum contrast vs white for text

    /** The light-theme text ink. */
    val inkText get() = inkTextColor

    // ── Memoized wrappers for formula paths. ─────────────────────────────────────
    // Dark: pure identity, nothing stored. Light: results are cached per helper
    // (a tag xored into the key) and per input color.
    private val cache = ConcurrentHashMap<Long, Color>()

    /** w(c) with the blend-to-ink formula, cached. */
    fun w(argb: Long): Color {
        // Design.light is read on every call before the cache is touched, so dark results never go
        // into the map.
        if (!Design.light) return Color(argb)
        // A 32-bit ARGB value stays below bit 40. Each helper xors in its own tag from bit 40 up,
        // so w and gray of the same color get separate entries in the shared map.
        val key = argb xor 0x100_0000_0000L
        return cache.getOrPut(key) { lightInk(Color(argb)) }
    }

    /** Gray remapped onto the ink ramp, alpha kept, cached. */
    fun gray(argb: Long): Color {
        if (!Design.light) return Color(argb)
        val key = argb xor 0x200_0000_0000L
        return cache.getOrPut(key) { lightGray(Color(argb)) }
    }

    /** Dark surface mapped onto a light surface, cached. */
    fun surface(argb: Long): Color {
        if (!Design.light) return Color(argb)
        val key = argb xor 0x300_0000_0000L
        return cache.getOrPut(key) { lightSurface(Color(argb)) }
    }

    /** accent(c) deepening to ≥3.4, cached. */
    fun accent(argb: Long): Color {
        if (!Design.light) return Color(argb)
        val key = argb xor 0x400_0000_0000L
        return cache.getOrPut(key) { deepen(Color(argb), ACCENT_MIN) }
    }

    /** text(c) deepening to ≥4.5, cached. */
    fun text(argb: Long): Color {
        if (!Design.light) return Color(argb)
        val key = argb xor 0x500_0000_0000L
        return cache.getOrPut(key) { deepen(Color(argb), TEXT_MIN) }
    }

    /**
     * Returns [c] unchanged in dark mode, remaps it onto the ink ramp on light.
     */
    fun w(c: Color): Color = if (!Design.light) c else lightInk(c)

    /**
     * Returns [c] unchanged in dark mode, deepens to ≥3.4 contrast on light.
     */
    fun accent(c: Color): Color = if (!Design.light) c else deepen(c, ACCENT_MIN)

    /** Returns [c] unchanged in dark mode, deepens to ≥4.5 contrast on light. */
    fun text(c: Color): Color = if (!Design.light) c else deepen(c, TEXT_MIN)

    /** Scrim: on light a dark veil whose alpha follows the input's, kept within 0.12–0.4. */
    fun scrim(argb: Long): Color =
        if (!Design.light) Color(argb)
        else Color(0xFF14142A).copy(alpha = (Color(argb).alpha * 0.45f).coerceIn(0.12f, 0.4f))

    // ── Surfaces & overlays ──────────────────────────────────────────────────────

    private fun lightSurface(c: Color): Color {
        val a = c.alpha
        // At alpha 0.02 or below the result is fully transparent, whatever the color.
        if (a <= 0.02f) return Color.White.copy(alpha = 0f)         // hairline -> invisible
        val l = luminance(c.copy(alpha = 1f))
        // Map the dark surface's luminance onto a white -> light gray ramp.
        val rampt = (l / 0.05).toFloat()
        val base = lerp(Color.White, Color(0xFFDCDBE6), rampt)
        // Translucency:
        // - < 0.50    : keep a
        // - 0.50-0.90 : at least 0.86
        // - ≥ 0.90    : 0.985
        val preserved = when {
            a < 0.5f  -> a
            // The branch order matters: 0.9 and above is fixed at 0.985, and only the 0.5–0.9 band
            // is raised to at least 0.86.
            a >= 0.9f -> 0.985f
            else      -> maxOf(a, 0.86f)
        }
        return base.copy(alpha = preserved)
    }

    /**
     * This is the sRGB linearization used for WCAG relative luminance.
     */
    private fun channel(x: Float): Double =
        if (x <= 0.03928f) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4)

    fun luminance(c: Color): Double =
        0.2126 * channel(c.red) + 0.7152 * channel(c.green) + 0.0722 * channel(c.blue)

    fun contrast(a: Color, b: Color): Double {
        val x = luminance(a); val y = luminance(b)
        // The ratio runs from 1 to 21. White against black gives 1.05 / 0.05 = 21.
        return (maxOf(x, y) + 0.05) / (minOf(x, y) + 0.05)
    }

    /**
     * Ensure [c] reaches [min] contrast against white by lowering its lightness step by
     * step (saturation raised slightly, capped at 1). The input's alpha is kept.
     */
    fun deepen(c: Color, min: Double): Color {
        val opaque = c.copy(alpha = 1f)
        // Contrast is measured on the opaque color, so alpha never affects the test.
        if (contrast(opaque, Color.White) >= min) return c
        val (h, s, l0) = hsl(opaque)
        var l = l0
        var out = opaque
        // If lightness falls to 0.05 before min is reached, the last, darkest step is returned.
        while (l > 0.05f) {
            l -= 0.01f
            // s * 1.04 starts from the original s on every step, so saturation rises only once.
            out = fromHsl(h, minOf(1f, s * 1.04f), l)
            if (contrast(out, Color.White) >= min) break
        }
        return out.copy(alpha = c.alpha)
    }

    // ── formula core (Design.light only) ─────────────────────────────────────────

    private fun lightInk(c: Color): Color {
        val a = c.alpha
        val blended = blendGrayToInk(c)
        return if (a >= 0.45f) blended.copy(alpha = a)              // solid: reads opaque
        else inkLine.copy(alpha = (a * 0.72f).coerceAtMost(0.4f))   // hairline: faint ink mark
    }

    /** Remaps the luminance (alpha ignored) onto the light-theme ink ramp. */
    private fun blendGrayToInk(c: Color): Color {
        val l = luminance(c.copy(alpha = 1f))
        return when {
            // Checks go from the highest threshold down, and the first match wins.
            l >= 0.85 -> inkTextColor                               // body text
            // For example, luminance 0.625 gives t = 0.5, halfway between the two colors.
            l >= 0.40 -> lerp(Color(0xFF5B5D6E), inkTextColor, ((l - 0.40) / 0.45).toFloat())  // secondary + mid-grays
            l >= 0.28 -> lerp(Color(0xFF8E90A0), Color(0xFF5B5D6E), ((l - 0.28) / 0.12).toFloat()) // muted
            else      -> Color(0xFF8E90A0)                          // faint
        }
    }

    /** Gray remapped onto the ink ramp, alpha kept. */
    private fun lightGray(c: Color): Color = blendGrayToInk(c).copy(alpha = c.alpha)

    private fun lerp(a: Color, b: Color, t: Float): Color {
        val k = t.coerceIn(0f, 1f)
        // The result is always opaque, so callers set alpha afterwards.
        return Color(a.red + (b.red - a.red) * k, a.green + (b.green - a.green) * k,
            a.blue + (b.blue - a.blue) * k, 1f)
    }

    private fun hsl(c: Color): Triple<Float, Float, Float> {
        val r = c.red; val g = c.green; val b = c.blue
        val mx = maxOf(r, maxOf(g, b)); val mn = minOf(r, minOf(g, b))
        val l = (mx + mn) / 2f
        // Grays get hue 0 and saturation 0.
        if (mx == mn) return Triple(0f, 0f, l)
        val d = mx - mn
        val s = d / (if (l > 0.5f) 2f - mx - mn else mx + mn)
        val h = when (mx) {
            // Adding 6 wraps a negative sector, so h stays within 0–360.
            r -> ((g - b) / d + (if (g < b) 6f else 0f))
            g -> ((b - r) / d + 2f)
            else -> ((r - g) / d + 4f)
        } * 60f
        return Triple(h, s, l)
    }

    private fun fromHsl(h: Float, s: Float, l: Float): Color {
        val cq = (1f - abs(2f * l - 1f)) * s
        val x = cq * (1f - abs((h / 60f) % 2f - 1f))
        val m = l - cq / 2f
        val (r, g, b) = when {
            h < 60 -> Triple(cq, x, 0f)
            h < 120 -> Triple(x, cq, 0f)
            h < 180 -> Triple(0f, cq, x)
            h < 240 -> Triple(0f, x, cq)
            h < 300 -> Triple(x, 0f, cq)
            else -> Triple(cq, 0f, x)
        }
        // The clamp absorbs float rounding that can push a channel just outside 0–1.
        return Color((r + m).coerceIn(0f, 1f), (g + m).coerceIn(0f, 1f), (b + m).coerceIn(0f, 1f), 1f)
    }
}
