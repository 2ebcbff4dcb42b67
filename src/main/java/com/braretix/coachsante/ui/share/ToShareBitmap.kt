/*
 * Turns a rendered ImageBitmap into an ARGB_8888 Android Bitmap of exactly 1080×1920.
 */
package com.braretix.coachsante.ui.share

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

internal fun ImageBitmap.toShareBitmap(): Bitmap {
    // Garantit [1080×1920].
    val a = asAndroidBitmap().copy(Bitmap.Config.ARGB_8888, false)
    // Any other size is stretched with filtering, ignoring the aspect ratio.
    return if (a.width == 1080 && a.height == 1920) a
    else Bitmap.createScaledBitmap(a, 1080, 1920, true)
}
