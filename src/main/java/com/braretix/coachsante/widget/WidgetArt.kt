package com.braretix.coachsante.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.ui.graphics.toArgb
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.theme.Design
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Les images des widgets (et le logo du bilan PDF), dessinées avec android.graphics à partir des
 * valeurs passées par les widgets. [light] choisit les teintes du thème clair.
 */
object WidgetArt {

    private const val SLEEP = 0xFF8A98FF.toInt()
    private const val RECOVERY = 0xFF4FD8A0.toInt()
    private const val EFFORT = 0xFFFF8A3D.toInt()
    private const val WARN = 0xFFFFB454.toInt()
    private const val GOOD = 0xFF5BD68A.toInt()

    private fun track(light: Boolean) = if (light) 0x22000000 else 0x33FFFFFF
    private fun ink(light: Boolean) = if (light) 0xFF1B1D2E.toInt() else 0xFFF2F3F8.toInt()

    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = width; strokeCap = Paint.Cap.ROUND; this.color = color
    }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    /** Ciel de l'atmosphère : dégradé, lueur de l'astre, étoiles la nuit et trois collines. */
    fun scene(atm: Atmosphere, w: Int, h: Int, light: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The sky and hills read Design.light, so they are taken under the requested mode.
        val (sky, hills) = Design.drawAs(light) { atm.sky to atm.hills }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(), sky.map { it.second.toArgb() }.toIntArray(),
                sky.map { it.first }.toFloatArray(), Shader.TileMode.CLAMP,
            )
        })
        if (atm.stars && !light) {
            val star = fill(0xB0FFFFFF.toInt())
            // Fixed pseudo-random positions, so every refresh draws the same sky.
            for (i in 0 until 24) {
                val x = (i * 73 % 100) / 100f * w
                val y = (i * 37 % 50) / 100f * h
                c.drawCircle(x, y, 1.5f + i % 3 * 0.5f, star)
            }
        }
        val ax = atm.astro.first * w
        val ay = atm.astro.second * h
        val r = min(w, h) * 0.09f
        val glow = atm.glow.toArgb()
        c.drawCircle(ax, ay, r * 3, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(ax, ay, r * 3, glow and 0x66FFFFFF, glow and 0x00FFFFFF, Shader.TileMode.CLAMP)
        })
        c.drawCircle(ax, ay, r, fill(if (atm.moon) 0xFFE8EAF6.toInt() else glow))
        hills.forEachIndexed { i, color ->
            val base = h * (0.62f + i * 0.12f)
            val path = Path().apply {
                moveTo(0f, h.toFloat())
                var x = 0f
                while (x <= w) {
                    lineTo(x, base + sin(x / w * PI * (2 + i) + i).toFloat() * h * 0.05f)
                    x += w / 32f
                }
                lineTo(w.toFloat(), h.toFloat()); close()
            }
            c.drawPath(path, fill(color.toArgb()))
        }
        return bmp
    }

    /** Trois anneaux concentriques : sommeil, récupération, effort (avec sa cible), l'orbe au centre. */
    fun trio(
        sleep: Int?, recovery: Int?, effort: Int?, target: IntRange?, mood: BuddyMood,
        size: Int = 360, light: Boolean,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val sw = size * 0.07f
        listOf(effort to EFFORT, recovery to RECOVERY, sleep to SLEEP).forEachIndexed { i, (v, color) ->
            val inset = sw / 2 + i * sw * 1.35f
            val box = RectF(inset, inset, size - inset, size - inset)
            c.drawArc(box, 0f, 360f, false, stroke(track(light), sw))
            if (v != null) c.drawArc(box, -90f, 3.6f * v.coerceIn(0, 100), false, stroke(color, sw))
            // The effort target is a thin marker arc on the outer ring.
            if (i == 0 && target != null) {
                c.drawArc(box, -90f + 3.6f * target.first, 3.6f * (target.last - target.first).coerceAtLeast(1), false,
                    stroke(ink(light) and 0x99FFFFFF.toInt(), sw * 0.25f))
            }
        }
        val face = buddy(mood, (size * 0.4f).toInt(), light = light)
        c.drawBitmap(face, (size - face.width) / 2f, (size - face.height) / 2f, null)
        return bmp
    }

    /** Cadran de l'âge biologique : ±15 ans autour de l'âge réel, aiguille sur l'âge estimé. */
    fun dial(age: Double, real: Int, size: Int = 320, light: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(size, size / 2 + size / 10, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val sw = size * 0.06f
        val box = RectF(sw, sw, size - sw, size - sw)
        c.drawArc(box, 180f, 180f, false, stroke(track(light), sw))
        // Younger than the real age fills from the middle towards the left in green, older
        // towards the right in amber.
        val delta = (age - real).coerceIn(-15.0, 15.0)
        val sweep = (delta / 15.0 * 90.0).toFloat()
        c.drawArc(box, 270f, sweep, false, stroke(if (delta <= 0) GOOD else WARN, sw))
        val a = Math.toRadians(270.0 + sweep)
        val cx = size / 2f
        val cy = size / 2f
        val len = size / 2f - sw * 2
        c.drawLine(cx, cy, cx + (cos(a) * len).toFloat(), cy + (sin(a) * len).toFloat(), stroke(ink(light), sw * 0.3f))
        c.drawCircle(cx, cy, sw * 0.5f, fill(ink(light)))
        return bmp
    }

    /** Jauge de charge en demi-cercle : zone optimale, valeur en couleur (chaude si trop haute). */
    fun gauge(
        value: Double, optimal: ClosedFloatingPointRange<Double>, max: Double, hot: Boolean,
        size: Int = 280, light: Boolean,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(size, size / 2 + size / 10, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val sw = size * 0.08f
        val box = RectF(sw, sw, size - sw, size - sw)
        fun deg(v: Double) = (v / max).coerceIn(0.0, 1.0).toFloat() * 180f
        c.drawArc(box, 180f, 180f, false, stroke(track(light), sw))
        c.drawArc(box, 180f + deg(optimal.start), deg(optimal.endInclusive) - deg(optimal.start), false,
            stroke(GOOD and 0x66FFFFFF, sw))
        c.drawArc(box, 180f, deg(value), false, stroke(if (hot) EFFORT else RECOVERY, sw * 0.5f))
        return bmp
    }

    /** Barre de progression horizontale, remplie de [fraction] (0..1, bornée). */
    fun bar(fraction: Float, w: Int = 400, h: Int = 20, light: Boolean, rounded: Boolean = false): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val r = if (rounded) h / 2f else h / 5f
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, fill(track(light)))
        val f = fraction.coerceIn(0f, 1f)
        if (f > 0f) {
            c.drawRoundRect(RectF(0f, 0f, maxOf(w * f, h.toFloat()), h.toFloat()), r, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, 0f, w.toFloat(), 0f, RECOVERY, 0xFFFFC94A.toInt(), Shader.TileMode.CLAMP)
            })
        }
        return bmp
    }

    /** L'orbe Buddy : disque à la lueur de la persona, yeux et bouche selon l'humeur. */
    fun buddy(mood: BuddyMood, size: Int = 240, persona: Persona = OrbeWidgets.persona, light: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = size / 2f
        val r = size * 0.42f
        val glow = persona.glow.toInt()
        c.drawCircle(cx, cx, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx - r * 0.3f, cx - r * 0.3f, r * 1.4f,
                if (light) 0xFFFFFFFF.toInt() else 0xFFE8EAF6.toInt(), glow, Shader.TileMode.CLAMP)
        })
        val eye = 0xFF1B1D2E.toInt()
        val ey = cx - r * 0.12f
        val dx = r * 0.32f
        val asleep = mood in setOf(BuddyMood.SLEEP, BuddyMood.SICK_SLEEP, BuddyMood.NODDING, BuddyMood.DROWSY)
        for (x in listOf(cx - dx, cx + dx)) {
            // Closed eyes are short lines; open eyes are dots.
            if (asleep) c.drawLine(x - r * 0.1f, ey, x + r * 0.1f, ey, stroke(eye, r * 0.06f))
            else c.drawCircle(x, ey, r * 0.08f, fill(eye))
        }
        val my = cx + r * 0.3f
        val mouth = RectF(cx - r * 0.22f, my - r * 0.12f, cx + r * 0.22f, my + r * 0.12f)
        when (mood) {
            BuddyMood.HAPPY, BuddyMood.PLAYFUL, BuddyMood.EXCITED, BuddyMood.RECOVERY ->
                c.drawArc(mouth, 20f, 140f, false, stroke(eye, r * 0.06f))
            BuddyMood.WORRIED, BuddyMood.SICK, BuddyMood.SICK_TIRED, BuddyMood.TIRED ->
                c.drawArc(mouth, 200f, 140f, false, stroke(eye, r * 0.06f))
            BuddyMood.YAWNING -> c.drawOval(mouth, fill(eye))
            else -> c.drawLine(cx - r * 0.15f, my, cx + r * 0.15f, my, stroke(eye, r * 0.06f))
        }
        return bmp
    }
}
