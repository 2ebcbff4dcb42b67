package com.braretix.coachsante.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.braretix.coachsante.sport.GeoPoint
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fond de carte sans dépendance de carte : on assemble nous-mêmes les tuiles
 * OpenStreetMap (PNG téléchargés à la volée, mis en cache disque). On garde la
 * projection mercator pour cadrer le tracé sur les coordonnées réelles.
 */
object MapTiles {

    private const val TILE = 256
    private const val UA = "Halyn-Android/0.4 (sport route map)"
    const val ATTRIBUTION = "© OpenStreetMap"

    /** Image de fond prête à dessiner + la projection gps → pixel de CETTE image. */
    class MapImage(
        val bitmap: ImageBitmap,
        private val zoom: Int,
        private val originX: Double,
        private val originY: Double,
    ) {
        /**
         * Uses the same zoom and origin that placed the tiles, so projected points line up with
         * the bitmap.
         */
        fun project(lat: Double, lon: Double): Offset =
            Offset((worldX(lon, zoom) - originX).toFloat(), (worldY(lat, zoom) - originY).toFloat())
    }

    /** null si moins de deux points, pas de réseau ou aucune tuile — la carte garde alors son fond neutre. */
    suspend fun render(context: Context, points: List<GeoPoint>, w: Int, h: Int, dark: Boolean): MapImage? =
        withContext(Dispatchers.IO) {
            if (points.size < 2) return@withContext null
            val minLat = points.minOf { it.lat }; val maxLat = points.maxOf { it.lat }
            val minLon = points.minOf { it.lon }; val maxLon = points.maxOf { it.lon }

            // Zoom max où l'étendue tient encore dans la surface (marge 12 %).
            val z = (17 downTo 3).firstOrNull { zz ->
                worldX(maxLon, zz) - worldX(minLon, zz) <= w * 0.76 &&
                    worldY(minLat, zz) - worldY(maxLat, zz) <= h * 0.76
            } ?: 3

            val cx = (worldX(minLon, z) + worldX(maxLon, z)) / 2
            val cy = (worldY(minLat, z) + worldY(maxLat, z)) / 2
            // Example: w=1000, h=600 puts the origin 500 px left of and 300 px above the track's
            // center, so the track lands centered.
            val ox = cx - w / 2.0; val oy = cy - h / 2.0

            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(filter(dark))
            }
            val n = 2.0.pow(z).toInt()
            var any = false
            for (tx in floor(ox / TILE).toInt()..floor((ox + w) / TILE).toInt()) {
                for (ty in floor(oy / TILE).toInt()..floor((oy + h) / TILE).toInt()) {
                    // Rows outside 0 until n lie beyond the map's top or bottom and have no tile.
                    if (ty !in 0 until n) continue
                    // floorMod wraps a column past either edge of the world back into 0..n-1, so
                    // an origin left of longitude -180 still fetches real tiles.
                    val tile = tile(context, z, Math.floorMod(tx, n), ty) ?: continue
                    canvas.drawBitmap(tile, (tx * TILE - ox).toFloat(), (ty * TILE - oy).toFloat(), paint)
                    any = true
                }
            }
            // null when no tile was drawn, so the caller keeps its neutral background rather than
            // a blank bitmap.
            if (any) MapImage(out.asImageBitmap(), z, ox, oy) else null
        }

    // --- projection mercator ------------------------------------------------

    private fun worldX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * 256.0 * 2.0.pow(z)
    private fun worldY(lat: Double, z: Int): Double {
        // Clamped so tan and 1/cos stay finite; at ±90° the Mercator y goes to infinity.
        val r = Math.toRadians(lat.coerceIn(-85.0, 85.0))
        val y = (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0
        return y * 256.0 * 2.0.pow(z)
    }

    // --- tuiles -------------------------------------------------------------

    private fun tile(context: Context, z: Int, x: Int, y: Int): Bitmap? {
        val file = File(context.cacheDir, "tiles/$z/$x/$y.png")
        // A cached file that fails to decode falls through to a fresh download, which overwrites
        // it.
        if (file.exists()) BitmapFactory.decodeFile(file.path)?.let { return it }
        // Any failure (timeout, HTTP error, write error) yields null, and that tile is simply left
        // blank.
        return runCatching {
            val conn = URL("https://tile.openstreetmap.org/$z/$x/$y.png").openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", UA)
            conn.connectTimeout = 6000; conn.readTimeout = 8000
            val bytes = conn.inputStream.use { it.readBytes() }
            file.parentFile?.mkdirs(); file.writeBytes(bytes)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    // --- filtres ------------------------------------------------------------
    // On ne laisse la carte ni blanche ni noire, et toujours délavée pour que
    // le tracé parle.

    private fun filter(dark: Boolean): ColorMatrix = ColorMatrix().apply {
        // With saturation 0 all three channels are equal. In dark mode white then maps to about 17
        // and black to about 175; in light mode 255 maps to about 250 and 0 to 20.
        setSaturation(0f) // les rues ne doivent jamais se battre avec la route
        if (dark) {
            // Carte sombre (mode nuit) : teintes inversées.
            postConcat(ColorMatrix(floatArrayOf(
                -0.62f, 0f, 0f, 0f, 175f,
                0f, -0.62f, 0f, 0f, 172f,
                0f, 0f, -0.62f, 0f, 190f,
                0f, 0f, 0f, 1f, 0f,
            )))
        } else {
            // Gris adouci, légèrement bleuté, en clair.
            postConcat(ColorMatrix(floatArrayOf(
                0.9f, 0f, 0f, 0f, 20f,
                0f, 0.9f, 0f, 0f, 20f,
                0f, 0f, 0.9f, 0f, 24f,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
    }
}
