package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.ui.theme.GeoPoint
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import com.braretix.coachsante.weather.WeatherRepository
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/** « Ciel » de l'app : atmosphère et météo. */

data class Sky(val atm: Atmosphere, val weather: SkyWeather)

/** Ciel courant : phase du jour et météo tirées de l'instantané [SkyNow], recalculées
 *  à chaque avancée de l'heure. */
@Composable
fun rememberSky(): Sky {
    // L'heure courante, avancée toutes les 60 s : la bande du ciel suit l'heure qui
    // défile au lieu d'être figée au moment du lancement.
    val now by androidx.compose.runtime.produceState(initialValue = System.currentTimeMillis()) {
        // The loop runs until rememberSky leaves the composition, and it updates the clock once a
        // minute.
        while (true) {
            kotlinx.coroutines.delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    val place = SkyNow.place
    val code = SkyNow.code
    val at = SkyNow.fetchedAt
    return Sky(SkyNow.phase(now, place), SkyNow.weather(now, code, at))
}

// Géométrie fixe des pluies (reproductible) : positions + facteurs de vitesse/longueur.
private val drops: List<Drop> = run {
    // Fixed seeds give the same layout on every launch. Rain speed is in 0.7..1.3 and length in
    // 0.6..1.4.
    val r = Random(11)
    List(220) { Drop(r.nextFloat(), r.nextFloat(), 0.7f + r.nextFloat() * 0.6f, 0.6f + r.nextFloat() * 0.8f) }
}
private val flakes: List<Drop> = run {
    val r = Random(23)
    // Flake length sets the radius: 1.2 + len × 1.6 gives 2.16..3.76 px.
    List(130) { Drop(r.nextFloat(), r.nextFloat(), 0.6f + r.nextFloat() * 0.7f, 0.6f + r.nextFloat() * 1.0f) }
}

/**
 * Couche météo vivante, pensée pour être dessinée DERRIÈRE le contenu (fond) :
 *  - voile de teinte en haut et amas nuageux qui dérivent ;
 *  - RAIN : pluie oblique qui défile ;
 *  - SNOW : flocons qui dérivent lentement ;
 *  - STORM : nuages denses, lueurs pulsées, pluie dense + flashs et éclairs.
 * La géométrie est reproductible (seed fixe). [at] fige la phase de l'animation.
 * En réduction de mouvement : instantané figé, avec un éclair fixe à l'orage.
 */
@Composable
fun WeatherLayer(weather: SkyWeather, modifier: Modifier, at: Float? = null) {
    val reduce = LocalReduceMotion.current
    // 0..1 déroulé indépendamment du ciel — la météo en mouvement.
    val t = at ?: if (reduce) 0.3f else {
        val frac = rememberInfiniteTransition(label = "météo")
        frac.animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "temps",
        ).value
    }
    // 0..1 sur 30 cycles météo : la dérive des nuages, la pluie et la neige bouclent sans saut.
    val drift = if (at != null || reduce) t / 30f else {
        rememberInfiniteTransition(label = "nuages").animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(6000 * 30, easing = LinearEasing)), label = "dérive",
        ).value
    }
    val light = Design.light
    val storm = weather == SkyWeather.STORM

    Canvas(modifier.clipToBounds()) {
        val w = size.width
        val h = size.height

        // 1) La météo assombrit le haut du ciel : voile de teinte, plus marqué à l'orage.
        val veil = when (weather) {
            SkyWeather.STORM -> 0.55f
            SkyWeather.RAIN -> 0.3f
            SkyWeather.SNOW -> 0.22f
            else -> 0.16f
        }
        drawRect(
            Brush.verticalGradient(
                0f to Color(if (light) 0xFF7A8098 else 0xFF05060C).copy(alpha = veil),
                (if (storm) 0.9f else 0.75f) to Color.Transparent,
            ),
        )

        // 2) Nuages qui dérivent — amas de lavis le long de la bande ; à l'orage, plus
        //    nombreux, plus gros et plus denses.
        val cloud = when {
            light && storm -> Color(0xFF9EA3B8)
            !light -> Color(if (storm) 0xFF0E0F18 else 0xFF2E3346)
            else -> Color(0xFFD6D9E4)
        }
        val clouds = listOf(
            0.12f to 0.10f, 0.48f to 0.06f, 0.82f to 0.13f, 0.30f to 0.20f, 0.66f to 0.24f,
        ) + if (storm) listOf(0.05f to 0.30f, 0.45f to 0.33f, 0.88f to 0.31f) else emptyList()
        clouds.forEachIndexed { i, (anchor, yFrac) ->
            // dérive lente qui boucle ; vitesse & position propres à chaque amas
            val x = (anchor + drift * 1.2f * (1 + i % 2)) % 1.2f - 0.1f
            val cx = x * w
            val cy = yFrac * h
            // The base radius is 16%, 20% or 24% of the width in turn by index, scaled by 1.35
            // during a storm.
            val r = w * (0.16f + (i % 3) * 0.04f) * (if (storm) 1.35f else 1f)
            // amas = quelques ellipses floues chevauchées
            val blobs = listOf(
                Offset(-0.6f * r, 0.15f * r) to 0.7f,
                Offset(0f, 0f) to 1f,
                Offset(0.6f * r, 0.12f * r) to 0.75f,
            )
            blobs.forEach { (d, k) ->
                val c = Offset(cx + d.x, cy + d.y)
                // The oval is twice as wide as it is tall. The gradient radius equals half its
                // width, so each blob fades out at its side edges.
                drawOval(
                    brush = Brush.radialGradient(
                        colors = listOf(cloud.copy(alpha = if (storm) 0.95f else 0.85f), cloud.copy(alpha = 0f)),
                        center = c, radius = r * k * 1.1f,
                    ),
                    topLeft = Offset(c.x - r * k * 1.1f, c.y - r * k * 0.55f),
                    size = Size(r * k * 2.2f, r * k * 1.1f),
                )
            }
        }

        // 3) Neige : flocons qui dérivent lentement + léger zigzag latéral.
        if (weather == SkyWeather.SNOW) {
            val flake = if (light) Color(0xFF9FAAC6) else Color.White
            flakes.forEachIndexed { i, f ->
                val phase = (drift * (27f * f.speed).roundToInt() + f.y) % 1f
                val y = phase * h * 0.9f
                // Kotlin's % keeps the sign of the dividend, so the sway can push x below zero.
                // Adding 1 and taking % 1 again keeps it in [0, 1). For example, 0.01 - 0.02 gives
                // -0.01, which becomes 0.99.
                val x = ((f.x + sin((t * 2f + i * 0.37f) * 3.1415927f * 2f) * 0.02f) % 1f + 1f) % 1f
                drawCircle(flake.copy(alpha = if (light) 0.75f else 0.8f), radius = 1.2f + f.len * 1.6f,
                    center = Offset(x * w, y))
            }
        }

        // 4) Orage : lueurs qui pulsent derrière les nuages.
        if (storm) {
            val s = sin(t * 2f * 3.1415927f * 3f)
            // s² lies in 0..1, so the glow alpha factor stays between 0.55 and 1 and never goes
            // fully dark.
            val glowPulse = s * s * 0.45f + 0.55f
            listOf(0.28f to 0.16f, 0.74f to 0.22f).forEach { (xf, yf) ->
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFB9A6FF).copy(alpha = glowPulse * 0.32f), Color.Transparent),
                        center = Offset(w * xf, h * yf), radius = w * 0.28f,
                    ),
                    radius = w * 0.28f,
                    center = Offset(w * xf, h * yf),
                )
            }
        }

        // 5) Pluie (oblique). En orage : plus dense, plus rapide, traits plus longs.
        if (weather == SkyWeather.RAIN || storm) {
            val rain = Color(if (light) 0xFF6E7C9C else 0xFFCFD8F0)
            val slant = if (storm) 0.55f else 0.25f
            // Rain uses the first half of the seeded drops (110) and storm uses all 220, so storm
            // adds drops without moving the ones already shown.
            val count = if (storm) drops.size else drops.size / 2
            drops.take(count).forEach { d ->
                val progress = (drift * (30f * (if (storm) 4.0f else 3.0f) * d.speed).roundToInt() + d.y) % 1f
                val startY = progress * h * 0.88f
                // % and * have the same precedence and apply left to right, so the wrap happens
                // before scaling by w. drift and speed are never negative here.
                val startX = (d.x + drift * (9f * d.speed).roundToInt()) % 1f * w
                val len = (if (storm) 0.05f else 0.035f) * h * d.len
                drawLine(
                    color = rain.copy(alpha = if (light || storm) 0.5f else 0.38f),
                    start = Offset(startX, startY),
                    end = Offset(startX - len * slant, startY + len),
                    strokeWidth = if (storm) 1.8f else 1.4f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // 5b) Éclairs : illumine le ciel et trace un zigzag brillant (2 flashs sporadiques sur
        //     le cycle, ou un seul éclair fixe en réduction de mouvement).
        if (storm) {
            // Flash : voile blanc bref sur toute la scène.
            fun flashA(c: Float): Float = if (c < 0f || c > 1f) 0f else (1f - c)
            // Each flash lasts 0.06 of the cycle (0.36 s of 6 s), and its alpha falls linearly
            // from 1 to 0. Outside that window flashA returns 0.
            val a1 = flashA((t - 0.20f) / 0.06f)
            val a2 = flashA((t - 0.62f) / 0.06f)
            val flash = maxOf(a1, a2)
            if (flash > 0f) drawRect(Color.White.copy(alpha = flash * 0.25f))
            if (a1 > 0f) drawBolt(w, h, 0.32f, a1)
            if (a2 > 0f) drawBolt(w, h, 0.74f, a2)
            // With reduced motion t is fixed at 0.3, so (0.3 - 0.2) / 0.06 ≈ 1.67 and both timed
            // flashes are 0. This fixed bolt is then the only one drawn.
            if (reduce) drawBolt(w, h, 0.80f, 0.35f)
        }
    }
}

/** Trace un éclair en zigzag (glow + âme blanche chaude) à la position horizontale [x]. */
private fun DrawScope.drawBolt(w: Float, h: Float, x: Float, a: Float) {
    val path = Path().apply {
        moveTo(x * w, h * 0.10f)
        lineTo((x - 0.05f) * w, h * 0.22f)
        lineTo((x - 0.01f) * w, h * 0.23f)
        lineTo((x - 0.07f) * w, h * 0.37f)
        lineTo((x - 0.03f) * w, h * 0.38f)
        lineTo((x - 0.10f) * w, h * 0.52f)
    }
    // Petite branche
    val fork = Path().apply {
        // The fork starts at the second vertex of the main path.
        moveTo((x - 0.01f) * w, h * 0.23f)
        lineTo((x + 0.04f) * w, h * 0.31f)
        lineTo((x + 0.02f) * w, h * 0.36f)
    }
    // The wide glow is drawn first so the thin core sits on top of it.
    drawPath(path, color = Color(0xFFB9A6FF).copy(alpha = a * 0.5f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 9f, cap = StrokeCap.Round))
    drawPath(path, color = Color(0xFFFFF6D0).copy(alpha = a), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f, cap = StrokeCap.Round))
    drawPath(fork, color = Color(0xFFFFF6D0).copy(alpha = a * 0.7f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f, cap = StrokeCap.Round))
}

/**
 * Rafraîchit ciel + météo en boucle : lit la météo (réseau si l'accès est autorisé,
 * sinon le cache), met à jour l'instantané du ciel, puis recommence toutes les 30 min.
 * Un échec de lecture compte comme une absence de cache.
 */
suspend fun refreshSky(repo: WeatherRepository) {
    while (true) {
        // Any exception thrown while reading counts as having no cache.
        val cache = runCatching {
            if (repo.hasPermission()) repo.get() ?: repo.cached() else repo.cached()
        }.getOrNull()
        // Without permission, data read from the cache goes to the else branch. The location is
        // kept there, but the weather code is dropped.
        if (cache != null && repo.hasPermission()) {
            // Position ET météo fraîches : ciel entièrement réel.
            SkyNow.place = GeoPoint(cache.lat, cache.lon)
            SkyNow.code = cache.currentCode
            SkyNow.fetchedAt = cache.fetchedAt
        } else {
            // Pas d'accès (permission retirée) ou pas de cache : on garde la position
            // mémorisée s'il y en a une, mais plus de relevé météo — le ciel retombe sur
            // le modèle jour/nuit.
            SkyNow.place = cache?.let { GeoPoint(it.lat, it.lon) }
            SkyNow.code = null
        }
        // The loop ends only when the calling coroutine is cancelled at this delay.
        kotlinx.coroutines.delay(30L * 60_000) // revalide toutes les 30 min (ciel + météo)
    }
}

/** Jour calendaire local de l'instant [now] — clé de fraîcheur de la météo mémorisée. */
internal fun skyDay(now: Long, zone: java.time.ZoneId = java.time.ZoneId.systemDefault()): java.time.LocalDate =
    java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
