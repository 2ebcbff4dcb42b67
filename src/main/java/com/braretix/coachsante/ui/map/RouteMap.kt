/*
 * Draws a GPS route over a rendered map image when one is available, or over a plain gradient
 * otherwise. RouteMap asks MapTiles.render for an image in the background and, once it arrives,
 * places points through the image's own projection. Until then, fit lays the points out by itself.
 * RouteShape draws the same styled line with fit and no background.
 */
package com.braretix.coachsante.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min

import com.braretix.coachsante.sport.GeoPoint

@Composable
fun RouteMap(points: List<GeoPoint>, modifier: Modifier, dark: Boolean, line: Dp = 4.dp, attributionSize: TextUnit = 9.sp) {
    val ctx = LocalContext.current
    BoxWithConstraints(modifier) {
        // The box size is clamped to 64..2048 pixels before the image is requested. The sx and sy
        // factors later stretch it back, so a 3000-pixel-wide box gets a 2048 image and sx ≈ 1.46.
        val w = constraints.maxWidth.coerceIn(64, 2048)
        val h = constraints.maxHeight.coerceIn(64, 2048)
        // The render restarts whenever points, size or theme change. Tiles stay null until it
        // returns, so the gradient and the fitted route show in the meantime.
        val tiles by produceState<MapTiles.MapImage?>(null, points, w, h, dark) {
            value = MapTiles.render(ctx, points, w, h, dark)
        }
        Canvas(Modifier.fillMaxSize()) {
            val m = tiles
            if (m != null) {
                drawImage(m.bitmap, dstSize = IntSize(size.width.toInt(), size.height.toInt()), filterQuality = FilterQuality.High)
            } else {
                drawRect(Brush.verticalGradient(if (dark) listOf(Color(0xFF1A1830), Color(0xFF0E0D18)) else listOf(Color(0xFFF1EFF6), Color(0xFFE6E3EE))))
            }
            val sx = size.width / w; val sy = size.height / h
            // With an image, project gives image-pixel coordinates, which sx and sy scale to
            // canvas pixels. Without one, points are fitted to the canvas directly.
            val pts = if (m != null) points.map { p -> m.project(p.lat, p.lon).let { Offset(it.x * sx, it.y * sy) } } else fit(points)
            drawRoute(pts, line.toPx())
        }
        // Attribution affichée uniquement sur la vraie carte.
        if (tiles != null) Text(
            "© OpenStreetMap",
            Modifier.align(Alignment.BottomEnd).padding(6.dp),
            style = TextStyle(color = if (dark) Color(0xB3FFFFFF) else Color(0x99000000), fontSize = attributionSize),
        )
    }
}

private fun DrawScope.fit(points: List<GeoPoint>): List<Offset> {
    // Projection cylindrique corrigée de la latitude → distances cohérentes (carte en fallback).
    if (points.isEmpty()) return emptyList()
    // Longitudes are multiplied by the cosine of the mean latitude so east and north distances
    // match. At 45° k ≈ 0.707.
    val lat0 = points.map { it.lat }.average(); val k = cos(Math.toRadians(lat0))
    val xs = points.map { it.lon * k }; val ys = points.map { it.lat }
    val minX = xs.min(); val maxX = xs.max(); val minY = ys.min(); val maxY = ys.max()
    val pad = size.minDimension * 0.12f
    // One scale for both axes keeps the route's shape inside a margin of 12% of the shorter side.
    // The 1e-9 floor avoids dividing by zero when every point shares a coordinate.
    val s = min((size.width - 2 * pad) / (maxX - minX).coerceAtLeast(1e-9), (size.height - 2 * pad) / (maxY - minY).coerceAtLeast(1e-9))
    val ox = (size.width - (maxX - minX) * s) / 2; val oy = (size.height - (maxY - minY) * s) / 2
    // Y is flipped because latitude grows northward while canvas y grows downward. ox and oy
    // center the route.
    return xs.indices.map { i -> Offset(((xs[i] - minX) * s + ox).toFloat(), (size.height - ((ys[i] - minY) * s + oy)).toFloat()) }
}

fun DrawScope.drawRoute(pts: List<Offset>, width: Float) {
    // With fewer than two points nothing is drawn, not even markers.
    if (pts.size < 2) return
    val path = Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } }
    // A wide translucent stroke under the gradient line acts as a glow.
    drawPath(path, Color(0x66FF8A3D), style = Stroke(width * 3.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path, Brush.linearGradient(listOf(Color(0xFFFFD36A), Color(0xFFFF8A3D), Color(0xFFE0569A))),
        style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // The start has a white ring with a green center, and the end has a dark ring with a white
    // center.
    drawCircle(Color.White, width * 1.9f, pts.first())
    drawCircle(Color(0xFF4FD8A0), width * 1.3f, pts.first())
    drawCircle(Color(0xFF14121C), width * 1.9f, pts.last())
    drawCircle(Color.White, width * 1.3f, pts.last())
}

@Composable
fun RouteShape(points: List<GeoPoint>, modifier: Modifier, line: Dp = 4.dp) =
    Canvas(modifier) { drawRoute(fit(points), line.toPx()) }
