package com.braretix.coachsante.strength

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Images du mouvement lues dans les assets embarqués (`exercises/<frame>`), réduites pour que
 * leur plus grand côté ne dépasse pas maxSize. Une image absente ou illisible est ignorée.
 */
class AssetFramesProvider(private val context: Context) : ExerciseMediaProvider {
    override suspend fun frames(e: LibraryExercise, maxSize: Int): List<Bitmap> = withContext(Dispatchers.IO) {
        e.frames.mapNotNull { path ->
            runCatching {
                context.assets.open("exercises/$path").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()?.let { scaled(it, maxSize) }
        }
    }

    private fun scaled(b: Bitmap, maxSize: Int): Bitmap {
        val side = maxOf(b.width, b.height)
        if (side <= maxSize || side == 0) return b
        return Bitmap.createScaledBitmap(b, b.width * maxSize / side, b.height * maxSize / side, true)
    }
}
