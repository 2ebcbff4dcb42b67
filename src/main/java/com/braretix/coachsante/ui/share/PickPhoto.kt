/*
 * Loads a user-picked image into the story editor. loadPhoto decodes it scaled down, and
 * loadPickedPhoto stores the result and, on success, switches the background to the photo with a
 * fresh zoom, pan and selection.
 */
package com.braretix.coachsante.ui.share

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadPickedPhoto(
    context: Context,
    uri: Uri,
    photo: MutableState<ImageBitmap?>,
    bg: MutableState<Bg>,
    photoZoom: MutableFloatState,
    photoPan: MutableState<Offset>,
    sel: MutableState<Sel>,
) {
    photo.value = loadPhoto(context, uri)
    // A failed read still writes null, which clears any earlier photo, but leaves the background,
    // zoom, pan and selection unchanged.
    if (photo.value != null) {
        bg.value = Bg.PHOTO
        photoZoom.floatValue = 1f
        photoPan.value = Offset.Zero
        sel.value = Sel.Photo
    }
}

/** Lit la photo choisie, réduite pour tenir dans la story ; null si elle ne se lit pas. */
internal fun loadPhoto(context: Context, uri: Uri): ImageBitmap? = runCatching {
    // The first pass reads only the dimensions. A second stream is opened because the first is
    // consumed.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample keeps doubling while both sides would stay at least 1080×1920. For example,
    // 4320×7680 gives 2 and then 4, which decodes to 1080×1920.
    while (bounds.outWidth / (sample * 2) >= 1080 && bounds.outHeight / (sample * 2) >= 1920) sample *= 2
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }?.asImageBitmap()
}.getOrNull()
