package com.braretix.coachsante.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun loadPickedPhoto(
    context: Context,
    uri: Uri,
    photo: MutableState<ImageBitmap?>,
    bg: MutableState<Bg>,
    photoZoom: MutableFloatState,
    photoPan: MutableState<Offset>,
    sel: MutableState<Sel>,
) {
    photo.value = loadPhoto(context, uri)
    // A failed load clears the photo but leaves the background, zoom, pan and selection as they
    // were.
    if (photo.value != null) {
        bg.value = Bg.PHOTO
        photoZoom.floatValue = 1f
        photoPan.value = Offset.Zero
        sel.value = Sel.Photo
    }
}
