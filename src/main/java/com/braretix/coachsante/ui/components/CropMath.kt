package com.braretix.coachsante.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Calculs du recadrage rond de [PhotoCropDialog] : l'image est centrée dans la zone, agrandie de
 * `scale` et décalée de `offset` (px d'écran) ; le cercle de diamètre `circle` (px) est au centre.
 */
object CropMath {
    /** Plus petit zoom où l'image couvre tout le cercle. */
    fun minScale(width: Int, height: Int, circle: Float): Float = circle / min(width, height)

    /** Décalage borné pour que le cercle reste entièrement sur l'image. */
    fun clamp(offset: Offset, width: Int, height: Int, scale: Float, circle: Float): Offset {
        val mx = max(0f, (width * scale - circle) / 2f)
        val my = max(0f, (height * scale - circle) / 2f)
        return Offset(offset.x.coerceIn(-mx, mx), offset.y.coerceIn(-my, my))
    }

    /** Carré de l'image sous le cercle, ramené à [OUT] px de côté au plus. */
    fun crop(src: Bitmap, scale: Float, offset: Offset, circle: Float): Bitmap {
        val side = (circle / scale).roundToInt().coerceIn(1, min(src.width, src.height))
        val cx = src.width / 2f - offset.x / scale
        val cy = src.height / 2f - offset.y / scale
        val left = (cx - side / 2f).roundToInt().coerceIn(0, src.width - side)
        val top = (cy - side / 2f).roundToInt().coerceIn(0, src.height - side)
        val square = Bitmap.createBitmap(src, left, top, side, side)
        return if (side > OUT) Bitmap.createScaledBitmap(square, OUT, OUT, true) else square
    }

    private const val OUT = 512
}
