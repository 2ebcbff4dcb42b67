package com.braretix.coachsante.strength

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photos personnelles d'une fiche d'exercice, stockées dans les fichiers privés de l'app.
 *  Une seule image par exercice (la dernière écrase les précédentes). */
object ExercisePhotos {
    private fun dir(context: Context) = File(context.filesDir, "exercise_photos").apply { mkdirs() }

    /** Décode (sous-échantillonnée vers 1080 px) et enregistre l'image ; renvoie le chemin, ou null. */
    suspend fun save(context: Context, exerciseId: String, uri: Uri): String? =
        withContext(Dispatchers.IO) {
            // Any failure while reading, decoding or writing returns null.
            runCatching {
                val bytes = context.contentResolver.openInputStream(uri)
                    ?.use { it.readBytes() } ?: return@withContext null
                val bmp = decode(bytes, maxSize = 1080) ?: return@withContext null
                // Une seule photo par exercice : on retire les anciennes.
                dir(context).listFiles { f ->
                    f.name.startsWith("$exerciseId-") &&
                        f.name.removePrefix("$exerciseId-").matches(Regex("\\d+\\.jpg"))
                }
                    ?.forEach { it.delete() }
                // The timestamp gives each save a new path, so an old path never points to the new
                // image.
                val file = File(dir(context), "$exerciseId-${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                file.absolutePath
            }.getOrNull()
        }

    fun delete(path: String?) {
        // A null path does nothing, and delete failures are ignored.
        if (path != null) runCatching { File(path).delete() }
    }

    private fun decode(bytes: ByteArray, maxSize: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // This stops at the first power of two that brings the longest edge under twice maxSize.
        // For example, 4000 px with maxSize 1080 gives sample 2, decoding to 2000 px. If the
        // bounds can't be read, the loop never runs and sample stays 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /** Lit une photo enregistrée à une taille d'affichage (évite d'embarquer le plein format). */
    fun load(path: String, maxSize: Int): Bitmap? = runCatching {
        decode(File(path).readBytes(), maxSize)
    }.getOrNull()
}
