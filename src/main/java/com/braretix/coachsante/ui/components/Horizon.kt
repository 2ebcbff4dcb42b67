package com.braretix.coachsante.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.Design
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/** Paysage imposé ; null = automatique selon l'atmosphère. */
val LocalLandscape = compositionLocalOf<Landscape?> { null }

/** Paysage par défaut selon l'atmosphère (Everest pour BRAISE, lac à l'aube, forêt la nuit, collines sinon). */
fun Atmosphere.landscape() = when (this) {
    Atmosphere.BRAISE -> Landscape.EVEREST
    Atmosphere.AUBE -> Landscape.LAKE
    Atmosphere.NUIT -> Landscape.FOREST
    else -> Landscape.HILLS
}

/**
 * Scène-horizon immersive : ciel dégradé, étoiles, astre (soleil/lune),
 * collines, lac, forêt ou ville — fondue vers la couleur `bottom`.
 */
@Composable
fun HorizonScene(
    atm: Atmosphere,
    bottom: Color,
    modifier: Modifier = Modifier,
    height: Dp = 380.dp,
) {
    val skyState = rememberSky()
    // Stars and sky time come from the sky state, while `atm` only sets `base`. When the two
    // differ, drawHorizon tints the lower sky and blends the hills.
    val stars = starCache.getValue(skyState.atm)
    val land = LocalLandscape.current ?: atm.landscape()
    Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxWidth().height(height)) {
            drawHorizon(this, atm, bottom, stars, time = skyState.atm, land = land)
        }
        when {
            // Vue ville : la pluie tombe SUR les fenêtres du gratte-ciel.
            land == Landscape.CITY -> WindowRain(Modifier.fillMaxWidth().height(height))
            // The city view always shows window rain, and it replaces the weather layer. Other
            // views add weather only when it isn't clear.
            skyState.weather != SkyWeather.CLEAR -> WeatherLayer(skyState.weather, Modifier.fillMaxWidth().height(height))
        }
    }
}

private fun starsOf(atm: Atmosphere): List<Triple<Float, Float, Float>> {
    // The seed depends only on the ordinal, so each atmosphere always gets the same stars. For
    // example, ordinal 2 gives seed 269. An atmosphere without stars gets an empty list.
    val r = Random(atm.ordinal * 131 + 7)
    if (!atm.stars) return emptyList()
    val n = if (atm == Atmosphere.NUIT) 90 else 30
    // Each star is (x, y, brightness) as fractions: x in [0,1), y in [0,0.55) so stars stay in the
    // upper sky, brightness in [0.25,1).
    return List(n) { Triple(r.nextFloat(), r.nextFloat() * 0.55f, r.nextFloat() * .75f + .25f) }
}

/** Étoiles stables par atmosphère. */
private val starCache = Atmosphere.entries.associateWith { starsOf(it) }
fun starsFor(atm: Atmosphere) = starCache.getValue(atm)

/**
 * Dessine le ciel + le paysage. Le ciel et l'astre suivent le moment de la
 * journée (`time`) ; si l'atmosphère principale (`base`) en diffère, le bas du
 * ciel est teinté par `base` et les collines de `base` sont mélangées à celles de `time`.
 */
fun drawHorizon(
    scope: DrawScope, base: Atmosphere, bottom: Color, stars: List<Triple<Float, Float, Float>>,
    area: Size = scope.size, time: Atmosphere = base, land: Landscape = Landscape.HILLS,
) {
    val w = area.width; val h = area.height
    val light = Design.light
    val skyBase = time
    // Dégradé du ciel selon le moment de la journée (`time`).
    scope.drawRect(Brush.verticalGradient(*skyBase.sky.toTypedArray(), endY = h * .9f), size = area)
    if (base != time) {
        // Teinte du bas du ciel par l'atmosphère `base` (seuls les tons à partir de 0,45).
        val alpha = if (light) 0.30f else 0.48f
        // Only stops at 0.45 or above are kept, behind transparent stops at 0 and 0.32, so the
        // upper sky keeps the `time` colours. The stops must stay in ascending order.
        val tint = base.sky.filter { it.first >= 0.45f }.map { it.first to it.second.copy(alpha = alpha) }
        scope.drawRect(
            Brush.verticalGradient(*(listOf(0f to Color.Transparent, 0.32f to Color.Transparent) + tint).toTypedArray(), endY = h * .9f),
            size = area,
        )
    }
    if (light) {
        // Reflets doux sur le ciel en mode clair
        scope.drawCircle(Brush.radialGradient(listOf(Color(0x73B8C0FF), Color(0x00B8C0FF)), Offset(w * .12f, h * .18f), w * .7f), w * .7f, Offset(w * .12f, h * .18f))
        scope.drawCircle(Brush.radialGradient(listOf(Color(0x59FFD0B0), Color(0x00FFD0B0)), Offset(w * .92f, h * .42f), w * .6f), w * .6f, Offset(w * .92f, h * .42f))
        // Nuit en mode clair : étoiles discrètes
        if (time == Atmosphere.NUIT) stars.forEach { (sx, sy, t) ->
            scope.drawCircle(Color(0xFF8A86D8).copy(alpha = .22f * t), (.6f + t * 1.1f), Offset(sx * w, sy * h))
        }
    } else {
        stars.forEach { (sx, sy, t) ->
            scope.drawCircle(Color.White.copy(alpha = t * .6f), (.6f + t * 1.3f), Offset(sx * w, sy * h))
        }
    }
    // Astre (soleil ou lune) + halo
    val astro = time.astro
    val astroPos = Offset(w * astro.first, h * astro.second)
    val icon = if (light) Color(0xFFFFE2C4) else Color(0xFFFFF1C9)
    scope.drawCircle(
        Brush.radialGradient(listOf(time.glow.copy(alpha = 0.5f), time.glow.copy(alpha = 0.12f), Color.Transparent), astroPos, w * 0.42f),
        w * 0.42f, astroPos,
    )
    // Halo basse atmosphère
    val haloA = if (time == Atmosphere.NUIT) 0.2f else 0.34f
    scope.drawOval(
        Brush.radialGradient(listOf(time.glow.copy(alpha = haloA), Color.Transparent), Offset(w * .5f, h * .6f), w * .75f),
        topLeft = Offset(-w * .25f, h * .44f), size = Size(w * 1.5f, h * .32f),
    )
    // Voie lactée (nuit) — halo laiteux qui traverse le ciel
    if (time == Atmosphere.NUIT && (base == Atmosphere.NUIT || base == time)) {
        // This condition reduces to both `time` and `base` being NUIT.
        val band = Path().apply {
            // The band starts and ends 50 px outside the canvas so the stroke ends are never
            // visible.
            moveTo(-50f, h * .42f)
            cubicTo(w * .3f, h * .30f, w * .6f, h * .46f, w + 50f, h * .34f)
        }
        val la = if (light) 0.45f else 1f
        scope.drawPath(band, Brush.horizontalGradient(listOf(Color(0x004FD8A0), Color(0x554FD8A0), Color(0x55B9A6FF), Color(0x00B9A6FF)), endX = w), style = Stroke(h * .05f), alpha = la)
        scope.drawPath(band, Brush.horizontalGradient(listOf(Color(0x004FD8A0), Color(0x224FD8A0), Color(0x22B9A6FF), Color(0x00B9A6FF)), endX = w), style = Stroke(h * .14f), alpha = la)
    }
    if (time.moon) {
        // Lune : disque + ombre décalée pour le croissant
        scope.drawCircle(if (light) Color(0xFFC9C3F2) else Color(0xFFEDE8FF), w * .04f, astroPos)
        // The shadow disc uses the third sky stop, so a moon atmosphere needs at least 3 sky
        // stops. It is offset up and right over the 0.04w disc, leaving a crescent.
        scope.drawCircle(time.sky[2].second.copy(alpha = .95f), w * .036f, Offset(astroPos.x + w * .018f, astroPos.y - w * .012f))
    } else {
        scope.drawCircle(icon.copy(alpha = .95f), w * .042f, astroPos)
    }
    // Paysage (silhouettes du thème).
    if (land == Landscape.CITY) {
        drawCity(scope, area, time, base, bottom, light)
    } else {
    if (land == Landscape.EVEREST) drawEverest(scope, area, time, base, light)
    val ys = listOf(0.62f, 0.7f, 0.8f)
    // `time.hills` and `ys` are read at each index, so both must be at least as long as
    // `base.hills`. The blended colour is 75% `base`.
    val baseCols = base.hills.mapIndexed { i, c -> if (base != time) lerpColor(time.hills[i], c, 0.75f) else c }
    baseCols.forEachIndexed { i, c ->
        if (land == Landscape.EVEREST && i < 2) return@forEachIndexed // l'Everest remplace les collines lointaines
        val ridge = Path().apply {
            moveTo(0f, h)
            val steps = 60
            for (s in 0..steps) {
                val t = s / steps.toFloat()
                val ridgy = base.ridges && i < 2 && land != Landscape.LAKE && land != Landscape.FOREST && land != Landscape.EVEREST
                // The ridgy amplitude is in [-0.9,0.9], so with 0.09 the ridge moves up to
                // ±0.081h. Otherwise it is in [-1,1] with 0.05, so ±0.05h.
                val amp = if (ridgy) (abs(sin((i * 1.5 + 3.0) * (t * Math.PI) + i)) * 1.2 - 0.6 + sin((i * 2 + 9.0) * (t * Math.PI)) * 0.3).toFloat()
                          else (sin((i + 2.2) * (t * Math.PI) + i * 0.7) * 0.6 + sin(t * Math.PI * (i * 1.7 + 5.3) + i) * 0.4).toFloat()
                val top = h * (ys[i] + (if (ridgy) 0.09f else .05f) * amp)
                lineTo(t * w, top)
            }
            lineTo(w, h); close()
        }
        scope.drawPath(ridge, Brush.verticalGradient(listOf(c, lerpColor(c, bottom, .6f)), startY = h * (ys[i] - .08f), endY = h))

        // The lake is drawn after the middle ridge, so the front ridge (0.8h ± 0.05h) covers the
        // lower edge of its surface.
        if (i == 1 && land == Landscape.LAKE) {
            // Surface du lac : reflet de l'astre et rides
            val surfTop = h * .735f; val surfBot = h * .80f
            scope.drawRect(
                Brush.verticalGradient(listOf(time.glow.copy(alpha = if (light) .35f else .45f), lerpColor(c, bottom, .3f).copy(alpha = .9f)), surfTop, surfBot),
                topLeft = Offset(0f, surfTop), size = Size(w, surfBot - surfTop),
            )
            scope.drawOval(time.glow.copy(alpha = .35f), Offset(w * astro.first - w * .06f, surfTop + 2f), Size(w * .12f, (surfBot - surfTop) * .5f))
            repeat(9) { k ->
                val y = surfTop + (surfBot - surfTop) * (.2f + k * .09f)
                // The 0.37 step scatters the ripples: k=3 gives x=0.11w. Their rows run from 20%
                // to 92% of the surface depth.
                val x = (k * .37f % 1f) * w
                scope.drawLine(Color.White.copy(alpha = if (light) .35f else .22f), Offset(x, y), Offset(x + w * .1f, y), strokeWidth = 1.2f)
            }
        }
        if (i == 2 && land == Landscape.FOREST) {
            // Silhouettes de sapins
            val trees = 14
            val pine = if (light) lerpColor(c, Color(0xFFB4AFD2), .45f) else lerpColor(c, Color.Black, .35f)
            repeat(trees) { k ->
                val t = (k + 0.5f) / trees + (if (k % 2 == 0) .012f else -.01f)
                // This is the non-ridgy front-ridge formula for i=2 (phases 4.2/1.4 and 8.7/2), so
                // the trees sit on the ridge line. The base is pushed 2 px lower to hide the seam.
                val ridgY = h * (ys[2] + (0.6 * sin(4.2 * (t * Math.PI) + 1.4) + 0.4 * sin(8.7 * (t * Math.PI) + 2)).toFloat() * .05f)
                // k*7%3 cycles through 0,1,2, giving heights of 0.05h, 0.075h and 0.10h. Each
                // width is 42% of its height.
                val hh = h * (.05f + (k * 7 % 3) * .025f); val ww = hh * .42f
                val tx = t * w
                val tree = Path().apply {
                    moveTo(tx, ridgY - hh); lineTo(tx - ww / 2, ridgY + 2); lineTo(tx + ww / 2, ridgY + 2); close()
                }
                scope.drawPath(tree, pine)
            }
        }
    }
    // Fondu final : la scène converge vers la couleur `bottom`.
    scope.drawRect(
        Brush.verticalGradient(0.78f to Color.Transparent, 1f to bottom, endY = h),
        size = area,
    )
    }
}
