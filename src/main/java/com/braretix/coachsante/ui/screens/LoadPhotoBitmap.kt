package com.braretix.coachsante.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Charge la photo en tâche de fond ; null si elle est absente ou illisible. */
internal suspend fun ProduceStateScope<Bitmap?>.loadPhotoBitmap(photo: String?) {
    // Decoding runs on the IO dispatcher, and an exception thrown while decoding also yields null.
    value = if (photo == null) null
    else withContext(Dispatchers.IO) { runCatching { BitmapFactory.decodeFile(photo) }.getOrNull() }
}
